/*
 * Runs a register-sweep training job against a device over the active serial connection, then
 * formats and saves its results. `run` checks the connection and schedules the Eclipse Job built
 * by `createkernalTrainingJob`. That job can set up the board network and a TFTP download, runs
 * the first training command as a watchdog and reads every register's starting value. It then
 * walks each Loops, Loop, Group and RegisterGroup, stepping register values, writing them through
 * `TrainingComm` and recording OK or Fail rows. When the job ends, its change listener computes
 * best values, saves and prints result tables and re-enables the listeners; the singleton's fields
 * `index`, `outputmapping` and `isRun` are shared across all of these calls.
 */
package com.obvelin.huawei.ddrtraining.comm;

import com.obvelin.huawei.ddrtraining.Activator;
import com.obvelin.huawei.ddrtraining.Messages;
import com.obvelin.huawei.ddrtraining.Perspective;
import com.obvelin.huawei.ddrtraining.console.HiTrainingConsoleFactory;
import com.obvelin.huawei.ddrtraining.log.HiLogger;
import com.obvelin.huawei.ddrtraining.model.DDRBusinessModel;
import com.obvelin.huawei.ddrtraining.model.DefaultConfig;
import com.obvelin.huawei.ddrtraining.model.Group;
import com.obvelin.huawei.ddrtraining.model.ICommandListener;
import com.obvelin.huawei.ddrtraining.model.IStartListener;
import com.obvelin.huawei.ddrtraining.model.Loop;
import com.obvelin.huawei.ddrtraining.model.Loops;
import com.obvelin.huawei.ddrtraining.model.Register;
import com.obvelin.huawei.ddrtraining.model.RegisterGroup;
import com.obvelin.huawei.ddrtraining.model.Training;
import com.obvelin.huawei.ddrtraining.model.config.BoardConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener4;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.serial.SerialConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.exceptions.InvalidHexStringException;
import org.obvelin.exceptions.NullResultException;
import org.obvelin.exceptions.RemoteNoResponseException;
import org.obvelin.exceptions.TimeoutException;
import org.obvelin.tftp.hitool.TFTPService;

/**
 * Also listens to workbench perspective changes, so `TrainingComm.INSTANCE` is activated or
 * deactivated as the training perspective gains or loses focus.
 */
public class ScriptRunner implements IPerspectiveListener4 {
	/**
	 * The only instance, since the constructor is private; `runubootKernel` chains into the
	 * training run through this field.
	 */
	public static ScriptRunner runner = new ScriptRunner();
	/**
	 * Notified on the UI thread when a job starts and finishes; the constructor registers
	 * `TrainingComm.INSTANCE`, so it is always the first entry.
	 */
	private List<IStartListener> listeners = new ArrayList<IStartListener>();
	/**
	 * Told to disable their command views while a training job runs and to enable them again when
	 * it ends.
	 */
	private List<ICommandListener> commandListeners = new ArrayList<ICommandListener>();
	static Logger logger = Logger.getLogger(ScriptRunner.class);
	/**
	 * True between the training job's `aboutToRun` and `done` notifications; `runuboot` and
	 * `runubootKernel` do not touch it.
	 */
	public boolean isRun = false;

	private ScriptRunner() {
		listeners.add(TrainingComm.INSTANCE);
	}

	/**
	 * Returns without any message when auto download is requested without a board config, or when
	 * there is no training; shows a warning dialog when there is no connected active connection or
	 * it is not a serial one. Only scheduling is synchronized: the job itself runs after this
	 * method has returned.
	 */
	public synchronized void run(final DDRBusinessModel business,
			final BoardConfig boardConfig, final boolean autoDownlaod,
			final boolean setupNetwork, final int timeoutRebootCheck) throws IOException,
			NullResultException, TimeoutException, InvalidHexStringException {
		if (autoDownlaod && boardConfig == null) {
			return;
		}
		if (business == null || business.getTraining() == null) {
			return;
		}
		// The same captured connection is used by both listener callbacks below, so the output
		// stream is added to and removed from one object.
		final IConnection<?> connection = ConnectionManager.INSTANCE
				.getActiveConnection();
		if (connection == null || !connection.isConnected()) {
			handleNoConnectionFound();
			return;
		}
		if (!(connection instanceof SerialConnection)) {
			handelNotSerialConnection();
			return;
		}
		Job createJob = createkernalTrainingJob((SerialConnection) connection,
				business, boardConfig, autoDownlaod, setupNetwork, timeoutRebootCheck);
		// `aboutToRun` and `done` bracket the job, so UI lock-out, stream capture and the `isRun`
		// flag are set and undone together.
		createJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void aboutToRun(IJobChangeEvent event) {
				// Device output is routed into `currentReceivedOut` with auto receive on, so
				// `TrainingComm` sees the replies to the commands the job sends.
				TrainingComm.INSTANCE.deactived();
				executeStarted(event.getJob());

				executeDisEnableCommand();
				connection
						.addOutputStream(TrainingComm.INSTANCE.currentReceivedOut);
				connection.setAutoReceive(true);
				isRun = true;
			}

			@Override
			public void done(IJobChangeEvent event) {
				// Best values are computed for every outcome, cancelled and failed runs included,
				// before the display step reads them.
				DataHelper.calulateBestValue(business);
				// The reg file is written only for an OK result with saving enabled and a
				// non-empty path; a failure here is logged and does not affect the rest of the
				// teardown.
				if (event.getResult().isOK()) {
					String filePath = null;
					if (business.isSaveResult()
							&& (filePath = business.getRegFilePath()) != null
							&& !filePath.isEmpty()) {
						try {
							DataHelper.saveReg(filePath, business);
						} catch (Exception e) {
							e.printStackTrace();
							HiLogger.warning("Failed to save data into reg.bin");
							logger.warn("Failed to save data into reg.bin", e);
						}
					}
				}
				// The job sets the training to null when the watchdog command fails, so that case
				// prints no result tables.
				if (business.getTraining() != null
						&& business.isDisplayResult()) {
					displayResult(business);
				}
				// Teardown mirrors `aboutToRun`: reactivate, notify finish listeners, enable
				// command views, then detach the output stream.
				TrainingComm.INSTANCE.actived();
				executeFinished();
				executeEnableCommand();
				isRun = false;
				// Passes whatever connection is active at this moment, which need not be the one
				// captured when the job was scheduled.
				TrainingComm.INSTANCE
						.unconnectioning(ConnectionManager.INSTANCE
								.getActiveConnection());
				connection
						.removeOutputStream(TrainingComm.INSTANCE.currentReceivedOut);
			}

		});
		// A non-user job, so the platform opens no progress dialog for it.
		createJob.setUser(false);
		// The job is handed to `TrainingComm` before `schedule`, so it is already stored when
		// `aboutToRun` fires.
		TrainingComm.INSTANCE.setJob(createJob);
		createJob.schedule();
	}

	/**
	 * Opens a modal warning on the default display's active shell; SWT dialogs need the UI thread,
	 * and `run` and the uboot entry points call this directly.
	 */
	private void handelNotSerialConnection() {
		MessageDialog.openWarning(Display.getDefault().getActiveShell(),
				Messages.Warning, Messages.NotSerialConnection);
	}

	/**
	 * The listener loop is queued with `asyncExec`, so listeners run later on the UI thread, not
	 * before this method returns.
	 */
	protected void executeStarted(final Job job) {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (IStartListener l : listeners) {
					l.started(job);
				}
			}
		});
	}

	/**
	 * Queued on the UI thread like `executeStarted`; when both are queued, the start notification
	 * runs before the finish notification.
	 */
	protected void executeFinished() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (IStartListener l : listeners) {
					l.finished();
				}
			}
		});
	}

	/**
	 * Runs later on the UI thread; each registered command listener gets `disableCommandView`.
	 */
	protected void executeDisEnableCommand() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (ICommandListener l : commandListeners) {
					l.disableCommandView();
				}
			}
		});
	}

	/**
	 * Counterpart of `executeDisEnableCommand`, queued the same way from the job's `done`
	 * listener.
	 */
	protected void executeEnableCommand() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (ICommandListener l : commandListeners) {
					l.enableCommandView();
				}
			}
		});
	}

	/**
	 * Appends the bit-training summary for one Loops. When a max register is named,
	 * `DataHelper.setMaxResult` runs before its value is read, so `getRegisterValue` reflects that
	 * call. The section then adds the per-loop table, the best-value combination chosen for the
	 * max register, and whatever `DataHelper.calcDM` appends.
	 */
	public void displayReusltforBitTraining(Loops loops, StringBuilder sb) {
		sb.append("\r\n******************BitTraining Result****************\r\n");
		String maxRegister = loops.getRegister();
		if (maxRegister == null) {
			sb.append("\r\nMaxRegister:\tNot specified max reigster in loops");
		} else {
			DataHelper.setMaxResult(loops, maxRegister);
			sb.append("\r\nMaxRegister:\t" + maxRegister);
			sb.append("\r\nMaxValue:\t" + loops.getRegisterValue());
		}
		displayEffectiveResult(loops, sb);
		LinkedHashMap<String, Integer> mapping = DataHelper
				.getFinalBestValueCombin(loops, maxRegister);
		displayFinalBestValueGroup(mapping, sb);
		DataHelper.calcDM(mapping, sb, maxRegister);
		sb.append("\r\n******************************************************\r\n");
	}

	/**
	 * Prints two rows of 16-character cells: the register names, then their best values. Both rows
	 * begin with one cell, blank in the header and "best:" below, so the values line up under
	 * their names.
	 */
	private void displayFinalBestValueGroup(
			LinkedHashMap<String, Integer> mapping, StringBuilder sb) {
		sb.append("\r\n==============all loops best value combination==========\r\n");
		// An empty string still pads to 16 spaces, matching the width of the "best:" label cell in
		// the second row.
		append(sb, "");
		Set<String> keySet = mapping.keySet();
		for (String key : keySet) {
			append(sb, key);
		}
		sb.append("\r\n");
		append(sb, "best:");
		for (String key : keySet) {
			append(sb, "" + mapping.get(key));
		}
		sb.append("\r\n=========================================================\r\n");
	}

	/**
	 * The header row holds the optional max register column, then each loop's main register. Each
	 * loop then gets one "LoopN:" row, built by `appendEffectiveResultForLoop`.
	 */
	private void displayEffectiveResult(Loops loops, StringBuilder sb) {
		String maxRegister = loops.getRegister();
		List<Loop> loopList = loops.getLoops();
		List<String> list = new ArrayList<String>();
		if (maxRegister != null) {
			list.add(maxRegister);
		}
		for (Loop loop : loopList) {
			list.add(loop.getMainRegister());
		}
		sb.append("\r\n====================all loops================\r\n");
		append(sb, "");
		for (String name : list) {
			append(sb, name);
		}
		sb.append("\r\n");
		// Carried from loop to loop; once a max register cell has been written, later loops keep
		// their values shifted right by one column.
		boolean isPrintSpace = false;
		for (int i = 0; i < loopList.size(); i++) {
			append(sb, "Loop" + (i + 1) + ":");
			isPrintSpace = appendEffectiveResultForLoop(loopList.get(i), i,
					loops, sb, isPrintSpace);
			sb.append("\r\n");
		}
		sb.append("\r\n===============================================\r\n");
	}

	/**
	 * Writes one loop's best values and returns the updated column-shift flag. When the filtered
	 * mapping is empty, the row keeps only its label. With a max register, its best value comes
	 * first and later cells move one column right; the main register's value is then placed after
	 * `index` blank cells. Example: the second loop (`i` = 1) with a max register gets two blank
	 * cells before its value.
	 */
	private boolean appendEffectiveResultForLoop(Loop loop, int i,
			Loops loops, StringBuilder sb, boolean isPrintSpace) {
		LinkedHashMap<String, Register> mapping = DataHelper
				.getFilterMapping(loop);
		if (mapping == null || mapping.size() == 0) {
			return isPrintSpace;
		}
		String maxRegister = loops.getRegister();
		int index = i;
		if (maxRegister != null) {
			if (mapping.get(maxRegister) != null) {
				// Appended with plain `sb.append`, without the 16-character padding the other
				// cells receive.
				sb.append("" + mapping.get(maxRegister).getBestValue());
			}
			isPrintSpace = true;
		}
		if (isPrintSpace) {
			index = i + 1;
		}
		Register r = mapping.get(loop.getMainRegister());
		if (r != null) {
			formatResult(index, "" + r.getBestValue(), sb);
		}

		return isPrintSpace;
	}

	/**
	 * Pads with `index` blank 16-character cells, then the value. With `index` 2 that is 32 spaces
	 * before the value starts.
	 */
	private void formatResult(int index, String value, StringBuilder sb) {
		for (int i = 0; i < index; i++) {
			append(sb, "");
		}
		append(sb, value);
	}

	/**
	 * Prints and logs a banner on its own, then clears the buffer so that only the per-loop
	 * sections are printed, logged and saved. Loops with an empty result array are skipped. Bit
	 * training adds a summary for each Loops. When saving is enabled and a path is set, the same
	 * text overwrites the result file.
	 */
	protected void displayResult(final DDRBusinessModel business) {
		StringBuilder sb = new StringBuilder();
		sb.append("\r\n=============================HiTraining Result======================\r\n");
		logger.warn(sb.toString());
		HiLogger.infoln("\n\n" + sb.toString());
		sb.delete(0, sb.length());
		Training training = business.getTraining();
		List<Loops> loopsList = training.getLoopsList();
		List<Loop> loops = null;
		for (int i = 0; i < loopsList.size(); i++) {
			sb.append("\r\nLoops" + (i + 1) + ":\r\n");
			loops = loopsList.get(i).getLoops();
			if (loops == null) {
				continue;
			}
			for (int j = 0; j < loops.size(); j++) {
				if (loops.get(j).getResult().length == 0) {
					continue;
				}
				appendResult(sb, loops.get(j));
			}
			if (!training.isByteTraining()) {
				displayReusltforBitTraining(loopsList.get(i), sb);
			}
		}
		// Empty only when the training has no Loops, because each Loops appends its "LoopsN:"
		// heading before any check.
		if (sb.length() == 0) {
			return;
		}
		HiLogger.infoln("\n\n" + sb.toString());
		logger.warn(sb.toString());
		if (!business.isSaveResult()) {
			return;
		}
		String resultFilePath = business.getResultFilePath();
		if (resultFilePath == null) {
			return;
		}
		final File resultFile = new File(resultFilePath);
		FileOutputStream out = null;
		try {
			HiLogger.infoln("Result File Path:\t"
					+ resultFile.getAbsolutePath());
			logger.warn("Result File Path:\t" + resultFile.getAbsolutePath());
			out = new FileOutputStream(resultFile);
			// `getBytes()` uses the platform default charset, so the file's encoding follows the
			// machine that runs it.
			out.write(sb.toString().getBytes());
			// This method is reached from the job's `done` listener, so the confirmation dialog is
			// queued onto the UI thread.
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageDialog.openInformation(Display.getDefault()
							.getActiveShell(), "Result",
							resultFile.getAbsolutePath());
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logger.debug(e);
			HiLogger.warning("Can't not find "
					+ resultFile.getAbsolutePath() + ",Save result faild");
		} catch (IOException e) {
			e.printStackTrace();
			logger.debug("Save result error", e);
			HiLogger.warning("Save result error,IO execption");
		} finally {
			// The stream is closed in every case; a failure to close is ignored.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {

				}
			}
		}
	}

	/**
	 * Writes one Loop's block: a header of register names plus a "Result" column, every recorded
	 * result row, then a Default and Best table of initial and best values. Null entries in the
	 * filtered mapping are skipped in every row, so the columns stay aligned. When the mapping is
	 * empty, only the heading lines are written.
	 */
	private void appendResult(StringBuilder sb, Loop loop) {
		sb.append("==================Loop===========================\r\n");
		sb.append("Key register:" + loop.getMainRegister() + "\r\n");
		sb.append("Result\r\n");
		LinkedHashMap<String, Register> mapping = DataHelper
				.getFilterMapping(loop);
		if (mapping == null || mapping.size() == 0) {
			return;
		}
		Set<String> keySet = mapping.keySet();
		for (String key : keySet) {
			if (mapping.get(key) == null) {
				continue;
			}
			append(sb, (mapping.get(key)).getName());
		}
		append(sb, "Result");
		sb.append("\r\n");
		// Each row is one `String[]` built by `outputResult`: register values followed by "OK" or
		// "Fail".
		for (String[] strings : loop.getResult()) {
			for (String string : strings) {
				append(sb, string);
			}
			sb.append("\r\n");
		}
		sb.append("\r\n");
		sb.append("Default And Best\r\n");
		append(sb, "Type");
		for (String key : keySet) {
			if (mapping.get(key) == null) {
				continue;
			}
			append(sb, (mapping.get(key)).getName());
		}
		sb.append("\r\n");
		append(sb, "Default");
		for (String key : keySet) {
			if (mapping.get(key) == null) {
				continue;
			}
			append(sb, "" + (mapping.get(key)).getInitialValue());
		}
		sb.append("\r\n");
		append(sb, "Best");
		for (String key : keySet) {
			if (mapping.get(key) == null) {
				continue;
			}
			append(sb, "" + (mapping.get(key)).getBestValue());
		}
		sb.append("\r\n");
		sb.append("\r\n=================================================\r\n");
		sb.append("\r\n");
	}

	/**
	 * Builds the training job without scheduling it. In order, the job optionally configures the
	 * network and a TFTP download, stops the TFTP service, runs the first command as a watchdog,
	 * reads the starting values of all registers, and then executes every Loop. Its status tells
	 * the `done` listener whether to save the reg file.
	 */
	public Job createkernalTrainingJob(final SerialConnection activeConnection,
			final DDRBusinessModel business, final BoardConfig boardConfig,
			final boolean autoDownload, final boolean setupNetwork,
			final int rebootCheck) {
		final Job job = new Job("Execute Script") {

			// `canceling()` forwards cancellation to this field only when it is non-null; the
			// `run` parameter of the same name shadows it.
			IProgressMonitor monitor = null;

			@Override
			protected void canceling() {
				if (monitor != null) {
					monitor.setCanceled(true);
				}
			}

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				// The outer try turns a RemoteNoResponseException, or any other Throwable, into a
				// WARNING status instead of failing the job, and always calls `monitor.done()`.
				try {
					try {
						if (monitor.isCanceled()) {
							logger.info("User cancelled.");
							return Status.CANCEL_STATUS;
						}
						// The 10-second timeout applies to the network and TFTP commands sent
						// below.
						int timout = 10 * 1000;
						if (autoDownload) {
							logger.info("download is on");
							if (setupNetwork) {
								HiLogger.infoln("Setup network:");
								logger.info("setup network is on");
								String ip = boardConfig.getIp();
								String netMask = boardConfig.getSubnetMask();
								String command = "ifconfig eth0 " + ip
										+ " netmask " + netMask + "\n";
								logger.info("Set device ip and netmask:\t"
										+ command);
								boolean executeCommand = TrainingComm.INSTANCE
										.executeMultipleSetCommand(monitor,
												activeConnection, command, timout);
								if (!executeCommand && monitor.isCanceled()) {
									return Status.CANCEL_STATUS;
								}
								String gateWay = boardConfig.getGateway();
								command = "route add default gw " + gateWay + "\n";
								logger.info("Set device gateway:\t" + command);
								executeCommand = TrainingComm.INSTANCE
										.executeMultipleSetCommand(monitor,
												activeConnection, command, timout);
							}
							// The download command is built by the board config around
							// `DefaultConfig.WATCH_DOG`.
							String createTFTPCommandString = boardConfig
									.createTFTPCommand(DefaultConfig.WATCH_DOG);
							logger.info("Set tftp command:\t"
									+ createTFTPCommandString);
							TrainingComm.INSTANCE.executeMultipleSetCommand(
									monitor, activeConnection,
									createTFTPCommandString, timout);
						}
					} finally {
						// stop the TFTP service started for this download, off the job thread
						if (TFTP.KEY.equals(TFTPService.TFTP.getApplication())
								&& TFTPService.TFTP.isStart()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									TFTPService.TFTP.shutDown(TFTP.KEY);
								}
							}).start();
							// The shutdown runs on its own thread, so the status logged here may
							// still show the service as started.
							logger.info("TFTP service Status:"
									+ TFTPService.TFTP.isStart());
						}
					}
					HiLogger.infoln("Pre Commands:");
					logger.info("Pre Commands");

					// Checked again because `run` tested the training only when scheduling, and
					// the model can change before the job runs.
					Training training = business.getTraining();
					if (training == null) {
						logger.info("training is null");
						HiLogger.warningln("training is null");
						return Status.CANCEL_STATUS;
					}
					HiLogger.info("Training mode:\t");
					HiLogger.infoln(training.isByteTraining() ? "ByteTraining"
							: "BitTraining");
					// The first training command serves as the watchdog command. An empty list
					// cancels the job, and so does a failed watchdog, which also clears the
					// training so that `done` skips result display.
					List<String> commands = training.getCommands();
					if (commands.size() > 0) {

						boolean executeWatchDog = TrainingComm.INSTANCE
								.executeWatchDogMultiple(monitor,
										activeConnection, commands.get(0));
						if (!executeWatchDog) {
							business.setTraining(null);
							HiLogger.warningln("Failed to execute watchdog, stop executing.");
							monitor.setCanceled(true);
							return Status.CANCEL_STATUS;
						}

					} else {
						HiLogger.warningln("No Watchdog command found.");
						monitor.setCanceled(true);
						return Status.CANCEL_STATUS;
					}
					if (monitor.isCanceled()) {
						logger.info("user cancelled");
						return Status.CANCEL_STATUS;
					}
					// Registers from all Loops are read in a single batch, with up to five
					// attempts, before any value is changed.
					List<Loops> loopsList = training.getLoopsList();
					List<Register> registers = new ArrayList<Register>();
					for (Loops loops : loopsList) {
						registers.addAll(loops.getRegisterList());
					}
					if (!readRegisterValue(monitor, activeConnection,
							registers, 5)) {
						HiLogger.warning("Failed to load register values, stop executing.");
						return Status.CANCEL_STATUS;
					}
					// Set only after a successful register read, so runs that stop earlier display
					// no result tables.
					business.setDisplayResult(true);
					for (Loops loops : loopsList) {
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						for (Loop loop : loops.getLoops()) {
							if (monitor.isCanceled()) {
								return Status.CANCEL_STATUS;
							}
							// `executeLoop` returns null when every group ran and OK when the user
							// declined a manual boot; both go on to the next loop. Any other
							// status ends the job as cancelled.
							IStatus status = executeLoop(monitor,
									activeConnection, business, loop, commands,
									rebootCheck);
							if (status != null) {
								if (!status.isOK()) {
									return Status.CANCEL_STATUS;
								}
							}
						}
					}
					// Inner methods call `setCanceled(true)` on unrecoverable device failures, so
					// this check also reports those failures as a cancel.
					return monitor.isCanceled() ? Status.CANCEL_STATUS : Status.OK_STATUS;
				} catch (RemoteNoResponseException e) {
					HiLogger.warning("Remote no responsed, stop executing training.");
					logger.error("Remote no responsed, stop executing training.",
							e);
					return new Status(IStatus.WARNING, Activator.PLUGIN_ID,
							Messages.RemoteNoResponseException, e);
				} catch (Throwable e) {
					logger.error("Error occurs", e);
					return new Status(IStatus.WARNING, Activator.PLUGIN_ID,
							"Error occurs", e);
				} finally {
					monitor.done();
				}
			}
		};

		return job;
	}

	/**
	 * Retries the batch read until it succeeds, attempts run out or the user cancels. After each
	 * failure the register tool is restarted before the next try. With `times` 5 and a device that
	 * always fails, that is five reads and five `startRegTool` calls, then false.
	 */
	private boolean readRegisterValue(IProgressMonitor monitor,
			SerialConnection activeConnection, List<Register> registers,
			int times) {
		boolean OK = false;
		while (times > 0 && !OK) {
			if (monitor.isCanceled()) {
				return false;
			}
			times--;
			try {
				readRegisterValue(monitor, activeConnection, registers);
				OK = true;
			} catch (Throwable e) {
				e.printStackTrace();
				TrainingComm.INSTANCE.startRegTool(activeConnection);
			}
		}
		return OK;
	}

	/**
	 * Runs the Loop's groups in order. When a NoAutoRebootException escapes a group, the user is
	 * asked whether to boot by hand. Accepting leads to a manual boot, a 3-second wait and a rerun
	 * of the watchdog command, and then the next group runs. Declining returns OK, so the caller
	 * moves on; a failed manual boot or watchdog returns CANCEL.
	 */
	private IStatus executeLoop(IProgressMonitor monitor,
			SerialConnection activeConnection, final DDRBusinessModel business,
			Loop loop, List<String> commands, int timeoutRebootCheck)
			throws NullResultException, IOException,
			InvalidHexStringException {
		if (monitor.isCanceled()) {
			return Status.CANCEL_STATUS;
		}
		List<Group> groups = loop.getGroups();
		for (Group group : groups) {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			try {
				executeGroup(monitor, activeConnection, business, group,
						commands, loop, timeoutRebootCheck);
			} catch (NoAutoRebootException e) {
				HiLogger.warningln("\nDevice does not auto booted, please reboot it.");
				logger.error("NoAuto Reboot Exception", e);
				// `syncExec` blocks the job thread until the dialog is answered, so `isTryToBoot`
				// below reads the user's choice.
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						boolean openConfirm = MessageDialog.openConfirm(
								Display.getDefault().getActiveShell(),
								"Confirm", "Whether to boot by hand?");
						business.setTryToBoot(openConfirm);
					}
				});



				if (business.isTryToBoot()) {
					boolean handleBootByHand = TrainingComm.INSTANCE
							.handleBootByHand(monitor, activeConnection,
									commands);
					if (handleBootByHand) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if (commands.size() > 0) {
							HiLogger.infoln("Pre Commands:");

							boolean executeWatchDog = TrainingComm.INSTANCE
									.executeWatchDogMultiple(monitor,
											activeConnection, commands.get(0));
							if (!executeWatchDog) {
								HiLogger.warningln("Failed to execute watchdog, stop executing.");
								monitor.setCanceled(true);
								return Status.CANCEL_STATUS;
							}

						} else {
							HiLogger.warningln("No Watchdog command found.");
							monitor.setCanceled(true);
							return Status.CANCEL_STATUS;
						}
					} else {
						HiLogger.warningln("Stop executing.");
						return Status.CANCEL_STATUS;
					}
				} else {
					HiLogger.warningln("Stop executing.");
					return Status.OK_STATUS;
				}
			}
		}
		// Null, not OK, marks "all groups ran"; `run` treats both the same way.
		return null;
	}

	/**
	 * Executes each RegisterGroup of one Group, then writes back the initial value of every
	 * single-register group that has a default. Init-value groups only record a baseline row. A
	 * failed default write skips the next non-init group once. Example: A (default, write fails),
	 * B, C → B is skipped and C runs. Any return inside the first loop also skips the reset pass.
	 */
	private void executeGroup(IProgressMonitor monitor,
			SerialConnection activeConnection, final DDRBusinessModel business,
			Group group, List<String> commands, Loop loop, int timeoutRebootCheck)
			throws NullResultException, IOException,
			InvalidHexStringException, NoAutoRebootException {
		List<RegisterGroup> registerGroups = group.getRegisterGroups();
		boolean lastDefaultSuccess = true;
		for (RegisterGroup registerGroup : registerGroups) {
			if (monitor.isCanceled()) {
				return;
			}
			List<Register> registers = registerGroup.getRegisters();
			// Records the registers' current values as one OK row without writing anything to the
			// device.
			if (registerGroup.isInitValue()) {
				HiLogger.info("Init Value ");
				logger.info("Init Value ");
				addResult(loop, registerGroup, registers, true);
				continue;
			}
			// Consumes the skip and resets the flag, so only the first group after a failed
			// default write is passed over.
			if (!lastDefaultSuccess) {
				lastDefaultSuccess = true;
				continue;
			}
			try {
				if (registers.size() == 1) {
					boolean result = this.executeSingle(monitor,
							activeConnection, business, registerGroup, group,
							commands, loop, timeoutRebootCheck);
					// -1 marks a group with no default value; results of such sweeps never change
					// the skip flag.
					if (registerGroup.getDefaultvalue() != -1) {
						lastDefaultSuccess = result;
					}
					continue;
				} else {
					executeMultiple(monitor, activeConnection, business,
							registerGroup, group, commands, loop, timeoutRebootCheck);
					continue;
				}
			} catch (NoAutoRebootException e) {
				HiLogger.warningln("\nDevice does not auto booted, please reboot it.");
				logger.error("NoAuto Reboot Exception", e);
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						boolean openConfirm = MessageDialog.openConfirm(
								Display.getDefault().getActiveShell(),
								"Confirm", "Whether to boot by hand?");
						business.setTryToBoot(openConfirm);
					}
				});




				// Handles manual boot like `executeLoop`, except that declining or failing sets
				// the cancel flag, which also stops the outer loops.
				if (business.isTryToBoot()) {
					boolean handleBootByHand = TrainingComm.INSTANCE
							.handleBootByHand(monitor, activeConnection,
									commands);
					if (handleBootByHand) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if (commands.size() > 0) {
							HiLogger.infoln("Pre Commands:");

							boolean executeWatchDog = TrainingComm.INSTANCE
									.executeWatchDogMultiple(monitor,
											activeConnection, commands.get(0));
							if (!executeWatchDog) {
								HiLogger.warningln("Failed to execute watchdog, stop executing.");
								monitor.setCanceled(true);
								return;
							}

						} else {
							HiLogger.warningln("No Watchdog command found.");
							monitor.setCanceled(true);
							return;
						}
					} else {
						HiLogger.warningln("Stop executing.");
						monitor.setCanceled(true);
						return;
					}
				} else {
					HiLogger.warningln("Stop executing.");
					monitor.setCanceled(true);
					return;
				}
			}
		}
		// Runs only when the first loop finished without returning; sweep groups reset their own
		// registers in `finally` blocks, so this pass covers single-register default groups.
		for (RegisterGroup registerGroup : registerGroups) {
			List<Register> registers = registerGroup.getRegisters();
			if (registers.size() == 1) {
				executeSingleDefaultReset(monitor, activeConnection,
						registerGroup, group, commands, loop, timeoutRebootCheck);
			}
		}
	}

	/**
	 * Writes the register's initial value back for a group with a default; groups with
	 * `defaultvalue` -1 are left alone. Any failure is reported to the training console and
	 * nothing is thrown.
	 */
	private void executeSingleDefaultReset(IProgressMonitor monitor,
			SerialConnection activeConnection, RegisterGroup registerGroup,
			Group group, List<String> commands, Loop loop, int timeoutRebootCheck) {
		int defaultvalue = registerGroup.getDefaultvalue();
		if (defaultvalue == -1) {
			return;
		}
		Register register = registerGroup.getRegisters().get(0);
		try {
			register.setCurrentValue(register.getInitialValue());
			TrainingComm.INSTANCE.reset(monitor, activeConnection,
					createWriteData(Collections.singletonList(register)));
		} catch (Throwable e) {
			HiLogger.warningln("Failed to reset init value");
		}
	}

	/**
	 * Steps all registers of a multi-register group together, one unit per iteration. With
	 * `maxvalue` -1 the sweep goes down from the smallest current value, stopping before
	 * `minvalue`; otherwise it goes up from the largest current value, stopping before `maxvalue`.
	 * Example: currents 5 and 7 with `minvalue` 2 give i = 5, 4, 3, three steps, leaving the
	 * registers at 2 and 4. Unless cancelled, `finally` writes the registers' full values back.
	 */
	private void executeMultiple(IProgressMonitor monitor,
			SerialConnection activeConnection, DDRBusinessModel business,
			RegisterGroup registerGroup, Group group, List<String> commands,
			Loop loop, int timeoutRebootCheck) throws IOException,
			InvalidHexStringException, NullResultException, NoAutoRebootException {
		int maxvalue = registerGroup.getMaxvalue();
		int minvalue = registerGroup.getMinvalue();
		List<Register> regesterList = registerGroup.getRegisters();
		try {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return;
			}
			// The shared step counter restarts for each multi-register group, so the "loop index"
			// log lines count from 0.
			index = 0;
			HashMap<String, Integer> mappings = new HashMap<String, Integer>();
			List<String[]> registerValue = new ArrayList<String[]>();
			if (maxvalue == -1) {
				// -2 is a sentinel that the first register's value replaces; the minimum over the
				// rest follows.
				int min = -2;
				for (Register register : regesterList) {
					int currentValue = register.getCurrentValue();
					if (min == -2) {
						min = currentValue;
					}
					min = Math.min(min, currentValue);
				}
				HiLogger.infoln("loop start:" + minvalue);
				HiLogger.infoln("loop end:" + min);
				for (int i = min; i > minvalue; i--) {
					if (!doLoopForMultipleRegister(monitor, activeConnection,
							business, registerGroup, group, commands, loop, timeoutRebootCheck,
							regesterList, mappings, registerValue, true)) {
						return;
					}
				}
			} else {
				// The maximum starts at 0, so when all current values are negative the sweep
				// starts from 0. Example: currents 3 and 4 with `maxvalue` 6 give i = 4, 5,
				// leaving the registers at 5 and 6.
				int max = 0;
				for (Register register : regesterList) {
					int currentValue = register.getCurrentValue();
					max = Math.max(max, currentValue);
				}
				HiLogger.infoln("loop start:" + max);
				HiLogger.infoln("loop end:" + maxvalue);
				for (int i = max; i < maxvalue; i++) {
					if (!doLoopForMultipleRegister(monitor, activeConnection,
							business, registerGroup, group, commands, loop, timeoutRebootCheck,
							regesterList, mappings, registerValue, false)) {
						return;
					}
				}
			}
		} finally {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return;
			}
			try {
				TrainingComm.INSTANCE.reset(monitor, activeConnection,
						createWriteData(regesterList));
			} catch (Throwable e) {
				HiLogger.warningln("Failed to reset init value");
				logger.info("Failed to reset init value", e);
			}
		}
	}

	/**
	 * Step counter for multi-register sweeps; it lives on the shared singleton and is reset by
	 * `executeMultiple`.
	 */
	int index = 0;

	/**
	 * Performs one sweep step: it clears the reused buffers, moves every register one unit, writes
	 * the merged address/value rows and records the outcome. True continues the sweep; false ends
	 * it. A device restart records Fail, reruns the watchdog and ends the sweep. A device that
	 * needs booting by hand is recovered after asking the user, and then
	 * `reExecuteLastFailedCommand` retries the step.
	 */
	private boolean doLoopForMultipleRegister(IProgressMonitor monitor,
			SerialConnection activeConnection, final DDRBusinessModel business,
			RegisterGroup registerGroup, Group group, List<String> commands,
			Loop loop, int timeoutRebootCheck, List<Register> regesterList,
			HashMap<String, Integer> mappings, List<String[]> registerValue,
			boolean isMinValue) throws InvalidHexStringException,
			NullResultException, IOException, NoAutoRebootException {
		// The same map and list are reused for every step, so they must be empty before the new
		// rows are built.
		mappings.clear();
		registerValue.clear();
		if (monitor.isCanceled()) {
			logger.info("User Cancelled");
			return false;
		}
		HiLogger.infoln("loop index \t" + index++);
		if (isMinValue) {
			if (!doForMinValueOfMultiple(monitor, registerValue, regesterList,
					mappings)) {
				return false;
			}
		} else {
			if (!doForMaxValueOfMultiple(monitor, registerValue, regesterList,
					mappings)) {
				return false;
			}
		}
		boolean success = true;
		try {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			success = executeWriteRegisters(monitor, activeConnection,
					registerValue
							.toArray(new String[registerValue.size()][]),
					timeoutRebootCheck);
			HiLogger.warningln("RES=\t" + success);
			logger.info("RES=\t" + success);
			addResult(loop, registerGroup, regesterList, success);
		} catch (DeviceRestartedException e) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			addResult(loop, registerGroup, regesterList, false);
			logger.info("Restart watchdog");
			if (commands.size() > 0) {
				HiLogger.infoln("Pre Commands:");

				boolean executeWatchDog = TrainingComm.INSTANCE
						.executeWatchDogMultiple(monitor, activeConnection,
								commands.get(0));
				if (!executeWatchDog) {
					HiLogger.warningln("Failed to execute watchdog, stop executing.");
					monitor.setCanceled(true);
				}
			} else {
				HiLogger.warningln("No Watchdog command found.");
				monitor.setCanceled(true);
			}
			return false;
		} catch (NoAutoRebootException noAutoRebootedException) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			HiLogger.warningln("\nDevice does not auto booted, please reboot it.");
			logger.error("NoAuto Reboot Exception", noAutoRebootedException);
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					boolean openConfirm = MessageDialog.openConfirm(
							Display.getDefault().getActiveShell(), "Confirm",
							"Whether to boot by hand?");
					business.setTryToBoot(openConfirm);
				}
			});
			if (business.isTryToBoot()) {
				boolean handleBootByHand = TrainingComm.INSTANCE
						.handleBootByHand(monitor, activeConnection, commands);
				if (handleBootByHand) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (commands.size() > 0) {
						HiLogger.infoln("Pre Commands:");

						// This call appends a newline to the watchdog command, unlike the restart
						// path above.
						boolean executeWatchDog = TrainingComm.INSTANCE
								.executeWatchDogMultiple(
										monitor,
										activeConnection,
										commands.get(0) + "\n");
						if (!executeWatchDog) {
							addResult(loop, registerGroup, regesterList, false);
							HiLogger.warningln("Failed to execute watchdog, stop training.");
							monitor.setCanceled(true);
							return false;
						}
						if (monitor.isCanceled()) {
							logger.info("User Cancelled");
							return false;
						}
						boolean retryOK = false;
						try {
							retryOK = reExecuteLastFailedCommand(monitor,
									activeConnection, business, registerGroup,
									group, commands, loop, timeoutRebootCheck,
									registerValue);
						} catch (DeviceRestartedException e) {
							e.printStackTrace();
							return false;
						} catch (NoAutoRebootException noreboot) {
							noreboot.printStackTrace();
							throw noreboot;
						} finally {
							// Runs even when the retry throws, so the step always leaves a result
							// row behind.
							addResult(loop, registerGroup, regesterList,
									retryOK);
						}
						return retryOK;
					} else {
						addResult(loop, registerGroup, regesterList, false);
						HiLogger.warningln("No Watchdog command found.");
						monitor.setCanceled(true);
						return false;
					}
				} else {
					addResult(loop, registerGroup, regesterList, false);
					HiLogger.warningln("Stop executing.");
					monitor.setCanceled(true);
					return false;
				}
			} else {
				addResult(loop, registerGroup, regesterList, false);
				HiLogger.warningln("Stop executing.");
				monitor.setCanceled(true);
				return false;
			}
		}
		if (monitor.isCanceled()) {
			logger.info("User Cancelled");
			return false;
		}
		return true;
	}

	/**
	 * Increments every register by one and merges its new value into the rows; a cancel part-way
	 * through leaves the earlier registers already stepped.
	 */
	private boolean doForMaxValueOfMultiple(IProgressMonitor monitor,
			List<String[]> registerValue, List<Register> regesterList,
			HashMap<String, Integer> mappings) throws InvalidHexStringException {
		for (int j = 0; j < regesterList.size(); j++) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			Register register = regesterList.get(j);
			register.setCurrentValue(register.getCurrentValue() + 1);
			doAddRegisterValueForMutiple(registerValue, mappings, register);
		}
		return true;
	}

	/**
	 * Decrement counterpart of `doForMaxValueOfMultiple`, used when the group has no upper bound
	 * (`maxvalue` -1).
	 */
	private boolean doForMinValueOfMultiple(IProgressMonitor monitor,
			List<String[]> registerValue, List<Register> regesterList,
			HashMap<String, Integer> mappings) throws InvalidHexStringException {
		for (int j = 0; j < regesterList.size(); j++) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			Register register = regesterList.get(j);
			register.setCurrentValue(register.getCurrentValue() - 1);
			doAddRegisterValueForMutiple(registerValue, mappings, register);
		}
		return true;
	}

	/**
	 * Merges registers that share an address into one write row. The first register at an address
	 * adds `[address, full value]` and stores its row index in `mappings`. A later register at the
	 * same address reads that row's value as the base and splices its own current value into bits
	 * `bitStart`..`bitEnd` with `createCurrentFullValue`. Two fields of one hardware word
	 * therefore go out as a single write.
	 */
	private void doAddRegisterValueForMutiple(List<String[]> registerValue,
			HashMap<String, Integer> mappings, Register register)
			throws InvalidHexStringException {
		String address = DataHelper.toRegularHexString(register.getAddress(),
				true);
		String value = DataHelper.toRegularHexString(
				Integer.toHexString(register.getCurrentFullValue()), true);
		Integer row = mappings.get(address);
		if (row == null) {
			registerValue.add(new String[] { address, value });
			mappings.put(address, registerValue.size() - 1);
		} else {
			String[] addrValue = registerValue.get(row);
			value = addrValue[1];
			long basedFullValue = DataHelper.toLong(value);
			int fullValue = DataHelper.createCurrentFullValue(
					register.getBitStart(), register.getBitEnd(), (int) basedFullValue,
					register.getCurrentValue());
			addrValue[1] = DataHelper.toRegularHexString(
					Integer.toHexString(fullValue), true);
		}
	}

	/**
	 * Retries a step after a manual boot. It first rewrites the default value of the nearest
	 * earlier default group, if any, and then rewrites the given rows, returning that last write's
	 * result. A restart during the retry reruns the watchdog and rethrows; a NoAutoRebootException
	 * is logged and rethrown. A cancel returns false.
	 */
	private boolean reExecuteLastFailedCommand(IProgressMonitor monitor,
			SerialConnection activeConnection, DDRBusinessModel business,
			RegisterGroup currentRegisterGroup, Group group,
			List<String> commands, Loop loop, int timeoutRebootCheck,
			List<String[]> registerValue) throws NullResultException,
			IOException, InvalidHexStringException, NoAutoRebootException, DeviceRestartedException {
		RegisterGroup defaultValueRegisterGroup = null;
		boolean success = false;
		try {
			defaultValueRegisterGroup = findPreDefaultRegisterGroup(group,
					currentRegisterGroup);
			if (defaultValueRegisterGroup != null) {
				Register register = defaultValueRegisterGroup
						.getRegisters().get(0);
				logger.info("Register: \t" + register.getAddress());
				HiLogger.infoln("Register: \t" + register.getAddress());

				logger.info("Default Value: \t"
						+ defaultValueRegisterGroup.getDefaultvalue());
				HiLogger.infoln("Default Value: \t"
						+ defaultValueRegisterGroup.getDefaultvalue());
				HiLogger.info("\n");
				String[][] data = new String[1][2];
				data[0][0] = DataHelper.toRegularHexString(
						register.getAddress(), true);
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
				logger.info("to set: \t"
						+ defaultValueRegisterGroup.getDefaultvalue());
				HiLogger.infoln("to set: \t"
						+ defaultValueRegisterGroup.getDefaultvalue());
				// The default group's register takes its default value, so the row written next
				// carries it merged into the register's full word.
				register.setCurrentValue(defaultValueRegisterGroup
						.getDefaultvalue());
				data[0][1] = DataHelper.toRegularHexString(
						Integer.toHexString(register.getCurrentFullValue()),
						true);
				success = executeWriteRegisters(monitor, activeConnection,
						data, timeoutRebootCheck);
				HiLogger.warningln("RES=\t" + success);
				logger.info("RES=\t" + success);
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
			}
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			success = executeWriteRegisters(monitor, activeConnection,
					registerValue
							.toArray(new String[registerValue.size()][]),
					timeoutRebootCheck);
			return success;

		} catch (DeviceRestartedException deviceRestartedException) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			logger.info("Restart Watchdog");
			if (commands.size() > 0) {
				HiLogger.infoln("Pre Commands:");

				success = TrainingComm.INSTANCE.executeWatchDogMultiple(
						monitor, activeConnection, commands.get(0) + "\n");
				if (!success) {
					HiLogger.warningln("Failed to execute watchdog, stop executing.");
					monitor.setCanceled(true);
				}
			} else {
				HiLogger.warningln("No Watchdog command found.");
				monitor.setCanceled(true);
			}
			throw deviceRestartedException;
		} catch (NoAutoRebootException noAutoRebootedException) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			HiLogger.warning("No auto Reboot");
			logger.info("No auto Reboot", noAutoRebootedException);
			throw noAutoRebootedException;
		}
	}

	/**
	 * Returns false without writing when the job is cancelled; otherwise it returns
	 * `TrainingComm.write`'s result. A restart or a missed auto reboot propagates, and each caller
	 * chooses its own recovery.
	 */
	public boolean executeWriteRegisters(IProgressMonitor monitor,
			SerialConnection activeConnection, String[][] data,
			int timeoutRebootCheck) throws IOException,
			InvalidHexStringException, NullResultException, NoAutoRebootException,
			DeviceRestartedException {
		if (monitor.isCanceled()) {
			logger.info("User Cancelled");
			return false;
		}
		try {
			return TrainingComm.INSTANCE.write(monitor, activeConnection, data,
					timeoutRebootCheck);
		} catch (DeviceRestartedException deviceRestartedExecption) {
			throw deviceRestartedExecption;
		} catch (NoAutoRebootException noAutoRebootedException) {
			throw noAutoRebootedException;
		}
	}

	/**
	 * Adds one result row to the group. Sequence groups append rows in execution order; other
	 * groups insert at the front, so a downward sweep written as 5, 4, 3 is stored as 3, 4, 5.
	 */
	public void addResult(Loop loop, RegisterGroup registerGroup,
			List<Register> registers, boolean success) {
		String[] outputResult = outputResult(loop, registers, success);
		if (registerGroup.isSequence()) {
			registerGroup.getResult().add(outputResult);
		} else {
			registerGroup.getResult().add(0, outputResult);
		}
	}

	/**
	 * Looks at most two groups back for one that has a default value; returns
	 * null if none has.
	 */
	private RegisterGroup findPreDefaultRegisterGroup(Group group,
			RegisterGroup current) {
		// Init-value groups never qualify. When `current` is not in the list, `indexOf` gives -1,
		// no index is valid, and the result is null. Example: a current group at index 3 checks
		// indexes 2 and then 1.
		List<RegisterGroup> registerGroups = group.getRegisterGroups();
		int groupIndex = registerGroups.indexOf(current);
		RegisterGroup result = null;
		for (int i = 1; i < 3; i++) {
			if (--groupIndex >= 0) {
				result = registerGroups.get(groupIndex);
				if (!result.isInitValue() && result.getDefaultvalue() != -1) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * Handles a single-register group in one of two modes. With no default (-1) it sweeps from one
	 * past the current value to `minvalue` or `maxvalue` inclusive, so current 5 with `minvalue` 2
	 * writes 4, 3, 2; a `finally` then restores the initial value unless cancelled. With a default
	 * it writes that value once and returns the write result, which `executeGroup` uses to decide
	 * whether to skip the next group.
	 */
	private boolean executeSingle(IProgressMonitor monitor,
			SerialConnection activeConnection, final DDRBusinessModel business,
			RegisterGroup registerGroup, Group group, List<String> commands,
			Loop loop, int timeoutRebootCheck) throws IOException,
			InvalidHexStringException, NullResultException, NoAutoRebootException {
		HiLogger.infoln("Single  Operation");
		logger.info("Single  Operation");
		int maxvalue = registerGroup.getMaxvalue();
		int minvalue = registerGroup.getMinvalue();
		int defaultvalue = registerGroup.getDefaultvalue();
		List<Register> registers = registerGroup.getRegisters();
		if (defaultvalue == -1) {
			Register register = registers.get(0);
			int currentValue = register.getCurrentValue();
			logger.info("Register ---  " + register.getName() + ": \t"
					+ register.getAddress());
			logger.info("Init Value: \t" + currentValue);
			HiLogger.infoln("Register ---  " + register.getName() + ": \t"
					+ register.getAddress());
			HiLogger.infoln("Init Value: \t" + currentValue);
			HiLogger.info("\n");
			String[][] data = new String[1][2];
			data[0][0] = DataHelper.toRegularHexString(register.getAddress(),
					true);
			try {
				// Unlike `executeMultiple`, both bounds are inclusive here.
				if (maxvalue == -1) {
					for (int i = currentValue - 1; i >= minvalue; i--) {
						if (!doNoDefaultValueForSingle(monitor, i,
								activeConnection, business, register,
								timeoutRebootCheck, data, loop, commands, registerGroup,
								group, registers)) {
							return false;
						}
					}
				} else {
					for (int i = currentValue + 1; i <= maxvalue; i++) {
						if (!doNoDefaultValueForSingle(monitor, i,
								activeConnection, business, register,
								timeoutRebootCheck, data, loop, commands, registerGroup,
								group, registers)) {
							return false;
						}
					}
				}
			} finally {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
				try {
					logger.info("Reset Register Value");
					register.setCurrentValue(register.getInitialValue());
					TrainingComm.INSTANCE.reset(monitor, activeConnection,
							createWriteData(Collections.singletonList(register)));
				} catch (Throwable e) {
					HiLogger.warningln("Failed to reset init value");
					logger.debug(e);
				}
			}
		} else {
			Register register = registers.get(0);
			logger.info("Register: \t" + register.getAddress());
			HiLogger.infoln("Register: \t" + register.getAddress());
			logger.info("Default Value: \t" + registerGroup.getDefaultvalue());
			HiLogger.infoln("Default Value: \t"
					+ registerGroup.getDefaultvalue());
			HiLogger.info("\n");
			String[][] data = new String[1][2];
			data[0][0] = DataHelper.toRegularHexString(register.getAddress(),
					true);
			boolean success = false;
			try {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
				logger.info("to set: \t" + defaultvalue);
				HiLogger.infoln("to set: \t" + defaultvalue);
				register.setCurrentValue(defaultvalue);
				data[0][1] = DataHelper.toRegularHexString(Integer
						.toHexString(register.getCurrentFullValue()), true);
				success = executeWriteRegisters(monitor, activeConnection, data, timeoutRebootCheck);
				HiLogger.warningln("RES=\t" + success);
				logger.info("RES=\t" + success);
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
				return success;
			} catch (DeviceRestartedException e) {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
				if (commands.size() > 0) {
					HiLogger.infoln("Pre Commands:");

					boolean executeWatchDog = TrainingComm.INSTANCE
							.executeWatchDogMultiple(monitor, activeConnection,
									commands.get(0) + "\n");
					if (!executeWatchDog) {
						HiLogger.warningln("Failed to execute watchdog, stop executing.");
						monitor.setCanceled(true);
						return false;
					}
				}
				return false;
			} catch (NoAutoRebootException noAutoRebootedException) {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
				HiLogger.warningln("\nDevice does not auto booted, please reboot it.");
				logger.error("NoAuto Reboot Exception", noAutoRebootedException);
				Display.getDefault().syncExec(new Runnable() {
					@Override
					public void run() {
						boolean openConfirm = MessageDialog.openConfirm(
								Display.getDefault().getActiveShell(),
								"Confirm", "Whether to boot by hand?");
						business.setTryToBoot(openConfirm);
					}
				});
				if (business.isTryToBoot()) {
					boolean handleBootByHand = TrainingComm.INSTANCE
							.handleBootByHand(monitor, activeConnection,
									commands);
					if (handleBootByHand) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						if (commands.size() > 0) {
							HiLogger.infoln("Pre Commands:");

							boolean executeWatchDog = TrainingComm.INSTANCE
									.executeWatchDogMultiple(
											monitor,
											activeConnection,
											commands.get(0) + "\n");
							if (!executeWatchDog) {
								HiLogger.warningln("Failed to execute watchdog, stop executing.");
								monitor.setCanceled(true);
								return false;
							}
							if (monitor.isCanceled()) {
								logger.info("User Cancelled");
								return false;
							}
						} else {
							HiLogger.warningln("No Watchdog command found.");
							monitor.setCanceled(true);
							return false;
						}
					} else {
						HiLogger.warningln("Stop executing.");
						monitor.setCanceled(true);
						return false;
					}
				} else {
					HiLogger.warningln("Stop executing.");
					monitor.setCanceled(true);
					return false;
				}
				// Reached only after a manual boot and a successful watchdog. The same default row
				// is rewritten, and when that rewrite throws nothing, control falls through to the
				// final `return true`.
				try {
					executeWriteRegisters(monitor, activeConnection, data, timeoutRebootCheck);
				} catch (DeviceRestartedException deviceRestartedException) {
					if (monitor.isCanceled()) {
						logger.info("User Cancelled");
						return false;
					}
					logger.info("Restart Watchdog");
					if (commands.size() > 0) {
						HiLogger.infoln("Pre Commands:");

						success = TrainingComm.INSTANCE
								.executeWatchDogMultiple(monitor,
										activeConnection, commands.get(0)
												+ "\n");
						if (!success) {
							HiLogger.warningln("Failed to execute watchdog, stop executing.");
							monitor.setCanceled(true);
							return false;
						}
						return false;
					} else {
						HiLogger.warningln("No Watchdog command found.");
						monitor.setCanceled(true);
						return false;
					}
				} catch (NoAutoRebootException noAutoRebootedException2) {
					if (monitor.isCanceled()) {
						logger.info("User Cancelled");
						return false;
					}
					HiLogger.warning("No auto Reboot");
					logger.info("No auto Reboot", noAutoRebootedException2);
					throw noAutoRebootedException2;
				}
			} finally {
				// A cancel turns every outcome of the default write into false, whichever path
				// reached this point.
				if (monitor.isCanceled()) {
					logger.info("User Cancelled");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Performs one step of a single-register sweep: it sets the register to `i`, writes it and
	 * records OK or Fail. It returns true after any completed write, even one that reported
	 * failure, so the sweep goes on. A device restart records Fail, reruns the watchdog and
	 * returns false to end the sweep. A manual-boot recovery retries the step and returns the
	 * retry's result.
	 */
	private boolean doNoDefaultValueForSingle(IProgressMonitor monitor, int i,
			SerialConnection activeConnection, final DDRBusinessModel business,
			Register register, int timeoutRebootCheck, String[][] data, Loop loop,
			List<String> commands, RegisterGroup registerGroup, Group group,
			List<Register> registers) throws InvalidHexStringException,
			NullResultException, IOException, NoAutoRebootException {
		if (monitor.isCanceled()) {
			logger.info("User Cancelled");
			return false;
		}
		boolean success = false;
		logger.info("to set: \t" + i);
		HiLogger.infoln("to set: \t" + i);
		register.setCurrentValue(i);
		// `data` is shared with the caller, so its value cell is overwritten at every step while
		// the address cell stays fixed.
		data[0][1] = DataHelper.toRegularHexString(Integer
				.toHexString(register.getCurrentFullValue()), true);
		try {
			success = executeWriteRegisters(monitor, activeConnection, data,
					timeoutRebootCheck);
			HiLogger.warningln("RES=\t" + success);
			logger.info("RES=\t" + success);
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			addResult(loop, registerGroup, registers, success);
			return true;
		} catch (DeviceRestartedException deviceRestartedException) {
			logger.debug(deviceRestartedException,
					deviceRestartedException);
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			addResult(loop, registerGroup, registers, false);
			logger.info("Restart Watchdog");
			if (commands.size() > 0) {
				HiLogger.infoln("Pre Commands:");

				boolean executeWatchDog = TrainingComm.INSTANCE
						.executeWatchDogMultiple(monitor, activeConnection,
								commands.get(0));
				if (!executeWatchDog) {
					HiLogger.warningln("Failed to execute watchdog, stop executing.");
					monitor.setCanceled(true);
				}
			} else {
				HiLogger.warningln("No Watchdog command found.");
				monitor.setCanceled(true);
			}
			return false;
		} catch (NoAutoRebootException noAutoRebootedException) {
			logger.debug(noAutoRebootedException,
					noAutoRebootedException);
			if (monitor.isCanceled()) {
				logger.info("User Cancelled");
				return false;
			}
			HiLogger.warningln("\nDevice does not auto booted, please reboot it.");
			logger.error("NoAuto Reboot Exception", noAutoRebootedException);
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					boolean openConfirm = MessageDialog.openConfirm(
							Display.getDefault().getActiveShell(), "Confirm",
							"Whether to boot by hand?");
					business.setTryToBoot(openConfirm);
				}
			});
			if (business.isTryToBoot()) {
				boolean handleBootByHand = TrainingComm.INSTANCE
						.handleBootByHand(monitor, activeConnection, commands);
				if (handleBootByHand) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (commands.size() > 0) {
						HiLogger.infoln("Pre Commands:");

						boolean executeWatchDog = TrainingComm.INSTANCE
								.executeWatchDogMultiple(
										monitor,
										activeConnection,
										commands.get(0) + "\n");
						if (!executeWatchDog) {
							HiLogger.warningln("Failed to execute watchdog, stop executing.");
							monitor.setCanceled(true);
							return false;
						}
						if (monitor.isCanceled()) {
							logger.info("User Cancelled");
							return false;
						}
						success = false;
						try {
							// Wraps the same row array, not a copy, so the retry writes exactly
							// the value that failed.
							List<String[]> datas = new ArrayList<String[]>();
							datas.add(data[0]);
							success = reExecuteLastFailedCommand(monitor,
									activeConnection, business, registerGroup,
									group, commands, loop, timeoutRebootCheck, datas);
						} catch (DeviceRestartedException e) {
							e.printStackTrace();
							return false;
						} catch (NoAutoRebootException noreboot) {
							noreboot.printStackTrace();
							throw noreboot;
						} finally {
							addResult(loop, registerGroup, registers, success);
						}
						return success;
					} else {
						addResult(loop, registerGroup, registers, false);
						HiLogger.warningln("No Watchdog command found.");
						monitor.setCanceled(true);
						return false;
					}
				} else {
					addResult(loop, registerGroup, registers, false);
					HiLogger.warningln("Stop executing.");
					monitor.setCanceled(true);
					return false;
				}
			} else {
				addResult(loop, registerGroup, registers, false);
				HiLogger.warningln("Stop executing.");
				monitor.setCanceled(true);
				return false;
			}
		}
	}

	/**
	 * Reused by every `outputResult` call and cleared at its start, so its contents are valid only
	 * during that call.
	 */
	LinkedHashMap<String, Register> outputmapping = new LinkedHashMap<String, Register>();

	/**
	 * Builds one result row and logs it as a banner table. Keys come from the loop's register
	 * names, then its registers, then the group's registers. A later put replaces the value but
	 * keeps the key's first position, so the group's current values appear in the loop's column
	 * order. The array has one slot per key plus a final "OK" or "Fail".
	 */
	private String[] outputResult(Loop loop, List<Register> registers,
			boolean success) {
		StringBuilder sb = new StringBuilder();
		sb.append("Result:\n");
		outputmapping.clear();
		for (String name : loop.getRegisterNames()) {
			outputmapping.put(name, null);
		}
		for (Register registerModel : loop.getRegisterList()) {
			outputmapping.put(registerModel.getName(), registerModel);
		}
		for (Register registerModel : registers) {
			outputmapping.put(registerModel.getName(), registerModel);
		}
		Set<String> keySet = outputmapping.keySet();
		for (String key : keySet) {
			if (outputmapping.get(key) == null) {
				continue;
			}
			append(sb, outputmapping.get(key).getName());
		}

		append(sb, "Result");
		sb.append("\n");
		// Names without a register are skipped but still count in the size. Example: three names
		// with one unmatched give `[v1, v2, null, "OK"]`.
		String[] result = new String[outputmapping.size() + 1];
		int index = 0;
		for (String key : keySet) {
			if (outputmapping.get(key) == null) {
				continue;
			}
			result[index] = outputmapping.get(key).getCurrentValue() + "";
			append(sb, result[index]);
			index++;
		}
		if (success) {
			result[result.length - 1] = "OK";
		} else {
			result[result.length - 1] = "Fail";
		}
		append(sb, result[result.length - 1]);
		sb.insert(0,
				"\n*****************************Training Result Begin****************************************\n");
		sb.append("\n*****************************Training Result End******************************************\n");
		String output = sb.toString();
		HiLogger.infoln(output);
		logger.info(output);
		return result;
	}

	/**
	 * Pads a value to a 16-character cell: the loop appends 16 − length spaces. "Loop1:" (6 chars)
	 * gets 10 spaces, a 15-character value gets 1, and values of 16 or more characters get none. A
	 * null value appends nothing at all, not even padding.
	 */
	static void append(StringBuilder sb, String v) {
		if (v == null) {
			return;
		}
		sb.append(v);
		int n = 15 - v.length();
		while (n-- > -1) {
			sb.append(" ");
		}
	}

	/**
	 * Maps each register's address to its full value, both in the regular hex form. `getFullValue`
	 * is the word read from the device, so the write restores it. A register whose hex conversion
	 * fails is logged and left out.
	 */
	private ReadData createWriteData(List<Register> regesterList) {
		ReadData readData = new ReadData();
		for (Register register : regesterList) {
			try {
				readData.put(DataHelper.toRegularHexString(
						register.getAddress(), true), DataHelper
						.toRegularHexString(Integer.toHexString(register
								.getFullValue()), true));
			} catch (InvalidHexStringException e) {
				e.printStackTrace();
				logger.warn(e.getClass().getSimpleName(), e);
			}
		}
		return readData;
	}

	/**
	 * Reads every register in one request: addresses go in with null values, `readWordValueAt`
	 * fills them in, and each register's full value is set from the parsed hex. Registers that
	 * share an address share one key and therefore receive the same word. A table of address and
	 * value pairs is then logged.
	 */
	private void readRegisterValue(IProgressMonitor monitor,
			SerialConnection connection, List<Register> regesterList)
			throws RemoteNoResponseException, InvalidHexStringException,
			NullResultException, IOException, TimeoutException {
		ReadData rd = new ReadData();
		for (Register registerModel : regesterList) {
			String address = registerModel.getAddress();
			rd.put(DataHelper.toRegularHexString(address, true), null);
		}
		TrainingComm.INSTANCE.readWordValueAt(monitor, connection, rd);
		for (Register registerModel : regesterList) {
			String address = registerModel.getAddress();
			String value = rd.getValue(DataHelper.toRegularHexString(address,
					true));
			// The parsed long is narrowed to int, keeping its low 32 bits.
			registerModel.setFullValue((int) DataHelper.toLong(value));
		}
		StringBuilder sb = new StringBuilder();
		sb.append("\n=========register values start===============\n");
		for (Register registerModel : regesterList) {
			String address = registerModel.getAddress();
			String hexString = Integer
					.toHexString(registerModel.getFullValue());
			sb.append(address + "\t=\t" + hexString + "\n");
		}
		sb.append("\n=========register values end===============\n");
		HiLogger.infoln(sb.toString());
		logger.info(sb.toString());
	}

	private void handleNoConnectionFound() {
		MessageDialog.openWarning(Display.getDefault().getActiveShell(),
				Messages.Warning, Messages.NoConnectionFound);
	}

	/**
	 * Runs a uboot command job and, when it succeeds with a usable script, starts kernel training
	 * afterwards. On failure or a missing script or config, it reactivates `TrainingComm` and
	 * notifies finish listeners. On success, it waits 10 seconds and then calls `run` on the UI
	 * thread, whose own job listener performs the later finish notification.
	 */
	public void runubootKernel(final String command, final int timeout,
			final DDRBusinessModel resolveScript,
			final BoardConfig downLoadContext, final boolean autoDownloading,
			final boolean isConfigBoard, final int rebootCheckTimeout) {
		final IConnection<?> activeConnection = ConnectionManager.INSTANCE
				.getActiveConnection();
		if (activeConnection == null || !activeConnection.isConnected()) {
			handleNoConnectionFound();
			return;
		}
		if (!(activeConnection instanceof SerialConnection)) {
			handelNotSerialConnection();
			return;
		}

		Job createJob = TrainingComm.INSTANCE.executeUbootJob(
				(SerialConnection) activeConnection, command, timeout);
		createJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				activeConnection.removeOutputStream(TrainingComm.INSTANCE.currentReceivedOut);
				IStatus result = event.getResult();
				// Mirrors `run`'s preconditions, so a training that could not be scheduled ends
				// here with the finish notification instead.
				if (result == null || !result.isOK() || resolveScript == null
						|| resolveScript.getTraining() == null
						|| (autoDownloading && downLoadContext == null)) {
					TrainingComm.INSTANCE.actived();
					executeFinished();
					return;
				}
				HiLogger.infoln("\nPlease wait for 10s, then execute kernel training.");
				logger.info("Please wait for 10s, then execute kernel training.");
				try {
					// The 10-second wait blocks the thread delivering the `done` notification, not
					// the UI thread.
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						try {
							runner.run(resolveScript, downLoadContext,
									autoDownloading, isConfigBoard, rebootCheckTimeout);
						} catch (NullResultException e) {
							e.printStackTrace();
							logger.warn("error ", e);
						} catch (IOException e) {
							e.printStackTrace();
							logger.warn("error ", e);
						} catch (TimeoutException e) {
							e.printStackTrace();
							logger.warn("error ", e);
						} catch (InvalidHexStringException e) {
							e.printStackTrace();
							logger.warn("error ", e);
						}
					}
				});
			}

			@Override
			public void aboutToRun(IJobChangeEvent event) {
				TrainingComm.INSTANCE.deactived();
				executeStarted(event.getJob());
				activeConnection.addOutputStream(TrainingComm.INSTANCE.currentReceivedOut);
			}
		});
		createJob.setUser(false);
		createJob.schedule();
	}

	/**
	 * Runs a uboot command on its own, with the same connection checks and start and finish
	 * notifications as `runubootKernel` but no training afterwards.
	 */
	public void runuboot(final String command, final int timeout) {
		final IConnection<?> activeConnection = ConnectionManager.INSTANCE
				.getActiveConnection();
		if (activeConnection == null || !activeConnection.isConnected()) {
			handleNoConnectionFound();
			return;
		}
		if (!(activeConnection instanceof SerialConnection)) {
			handelNotSerialConnection();
			return;
		}
		Job createJob = TrainingComm.INSTANCE.executeUbootJob(
				(SerialConnection) activeConnection, command, timeout);
		createJob.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				activeConnection.removeOutputStream(TrainingComm.INSTANCE.currentReceivedOut);
				TrainingComm.INSTANCE.actived();
				executeFinished();
			}

			@Override
			public void aboutToRun(IJobChangeEvent event) {
				TrainingComm.INSTANCE.deactived();
				executeStarted(event.getJob());
				activeConnection.addOutputStream(TrainingComm.INSTANCE.currentReceivedOut);
			}
		});
		createJob.setUser(false);
		createJob.schedule();
	}

	@Override
	public void perspectiveOpened(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {

	}

	@Override
	public void perspectiveClosed(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {

	}

	@Override
	public void perspectiveDeactivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		// Only the perspective whose id equals the `Perspective` class name affects
		// `TrainingComm`; all others are ignored.
		if (perspective.getId().equals(Perspective.class.getName())) {
			handleDeactivated();
		}
	}

	private void handleDeactivated() {
		TrainingComm.INSTANCE.deactived();

	}

	private void handleActived() {
		TrainingComm.INSTANCE.actived();
	}

	@Override
	public void perspectiveSavedAs(IWorkbenchPage page,
			IPerspectiveDescriptor oldPerspective,
			IPerspectiveDescriptor newPerspective) {

	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective,
			IWorkbenchPartReference partRef, String changeId) {

	}

	@Override
	public void perspectiveActivated(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {
		// Obtains the default console before reactivating, so the console exists whenever the
		// training perspective is shown.
		if (perspective.getId().equals(Perspective.class.getName())) {
			HiTrainingConsoleFactory.getDefaultConsole();
			handleActived();
		}
	}

	@Override
	public void perspectiveChanged(IWorkbenchPage page,
			IPerspectiveDescriptor perspective, String changeId) {

	}

	@Override
	public void perspectivePreDeactivate(IWorkbenchPage page,
			IPerspectiveDescriptor perspective) {

	}

	/**
	 * Duplicates, judged by `equals`, are ignored, so a listener is notified once per event.
	 */
	public void addStartListener(IStartListener listener) {
		if (listeners.contains(listener)) {
			return;
		}
		listeners.add(listener);
	}

	public void removeStartListener(IStartListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Ignores duplicates, like `addStartListener`; registered listeners are disabled and
	 * re-enabled around each training job.
	 */
	public void addCommandListener(ICommandListener listener) {
		if (commandListeners.contains(listener)) {
			return;
		}
		commandListeners.add(listener);
	}

	public void removeCommandListener(ICommandListener listener) {
		commandListeners.remove(listener);
	}

}
