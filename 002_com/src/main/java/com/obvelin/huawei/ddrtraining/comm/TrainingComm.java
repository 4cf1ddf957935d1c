/*
 * Drives a device's serial console by sending text commands and scanning the replies. Bytes
 * written to currentReceivedOut are appended to one shared receivedBuffer. Each command method
 * first logs and drains that buffer with outputBuffer, then sends, then polls it in a loop that
 * cuts CRLF-terminated lines and stops at a marker, an error word, a cancel or a timeout. Memory
 * is read in 64-word blocks with himd.l and written with himm; the retries restart regtool and,
 * for writes, watch for a kernel restart. Other paths wait for boot or fastboot and run DDR
 * commands inside an Eclipse job, while the connection-manager and start-listener callbacks attach
 * or detach logger streams and track the running flag and job used for cancellation.
 */
package com.obvelin.huawei.ddrtraining.comm;

import com.obvelin.huawei.ddrtraining.Messages;
import com.obvelin.huawei.ddrtraining.log.HiLogger;
import com.obvelin.huawei.ddrtraining.model.IStartListener;
import com.obvelin.huawei.ddrtraining.ui.IDEHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.obvelin.connector.api.IConnection;
import org.obvelin.connector.api.serial.SerialConnection;
import org.obvelin.connector.manager.ConnectionManager;
import org.obvelin.connector.manager.IConnectorSetting;
import org.obvelin.connector.manager.IManagerChangedListener2;
import org.obvelin.exceptions.InvalidHexStringException;
import org.obvelin.exceptions.NullResultException;
import org.obvelin.exceptions.RemoteNoResponseException;
import org.obvelin.exceptions.TimeoutException;
import org.obvelin.preferences.HiToolPreferences;

/**
 * One shared instance holds all state. The command methods block their caller's thread with
 * polling loops, and the listener callbacks change which streams are attached to the active
 * connection.
 */
public class TrainingComm implements IStartListener, IManagerChangedListener2 {
	/**
	 * Console markers. The kernel ones are matched case-sensitively against the raw buffer. The
	 * watchdog ones are lowercased at use. The fastboot and u-boot ones are compared as written
	 * against lowercased lines, so they must stay lowercase to match at all.
	 */
	private String KERNEL_REBOOT_FLAG = "Welcome to HiLinux.";
	private String KERNEL_STARTING = "Starting kernel ...";
	private String WATCHDOG_ENABLE = "Watchdog enabled, feeding dog^-^";
	private String WATCHDOG_NOTFIND = "can't open";
	private String FASTBOOT_FLAG1 = "fastboot#";
	/**
	 * Job registered through setJob, which stopTraining cancels and then sets back to null;
	 * executeUbootJob does not store the job it builds here.
	 */
	private Job job;
	private String FASTBOOT_FLAG2 = "hisilicon #";
	private static String UBOOT_HEAD1 = "u-boot";
	private static String UBOOT_HEAD2 = "fastboot";
	/**
	 * Timeouts in milliseconds: 60 s for the watchdog wait and for each himm or himd.l exchange,
	 * and 10 s for regtool start-up. Incoming data does not extend any of them.
	 */
	private int TOTAL_TIMEOUT_WATCHDOG = 10000 * 6;
	private int TOTAL_TIMEOUT_HIMM = 10000 * 6;
	private int TOTAL_TIMEOUT_REGTOOL = 1000 * 10;

	/**
	 * Retry budget: a loop of count-- > 0 starting at 4 gives four extra attempts after the first
	 * failure. The handlers rethrow once count has reached 0.
	 */
	final static int RETRYTIMES = 4;
	/**
	 * Every method reads and clears the same receivedBuffer, so two command sequences running at
	 * once on this instance would see each other's replies.
	 */
	public static TrainingComm INSTANCE = new TrainingComm();
	/**
	 * Accumulates received text. Command methods drain it before sending, so indexes into it count
	 * from the start of the current command's reply. StringBuffer is synchronized, so appends and
	 * the polling reads do not corrupt each other when they happen on different threads.
	 */
	private StringBuffer receivedBuffer = new StringBuffer();
	static Logger logger = Logger.getLogger(TrainingComm.class);
	/**
	 * Sink to register on a connection so that received bytes land in receivedBuffer.
	 */
	public OutputStream currentReceivedOut = new OutputStream() {

		@Override
		public void write(int b) throws IOException {
			// Each byte is cast straight to a char with no charset decoding, so 0x41 becomes 'A'.
			receivedBuffer.append((char) b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			// Bulk writes decode with the platform default charset, unlike the single-byte path
			// above.
			receivedBuffer.append(new String(b));
		}
	};

	/**
	 * Fills readData block by block. It asks readData for its lowest wanted address, reads 64
	 * words from there, stores those whose address is a key, and asks again. It ends only when
	 * getMinAddress returns null, when the monitor is canceled (false), or when a fourth malformed
	 * reply raises TimeoutException; the failure counter is not reset between blocks.
	 */
	public synchronized boolean readWordValueAt(IProgressMonitor monitor, SerialConnection connection,
			ReadData readData) throws InvalidHexStringException, NullResultException, IOException, TimeoutException, RemoteNoResponseException {
		String minAddress = readData.getMinAddress();
		int failures = 0;
		while (minAddress != null) {
			if (monitor.isCanceled()) {
				return false;
			}
			String[] values = readWordValuesAt(monitor, connection, minAddress);

			// A reply with any other word count stores nothing, so the next pass asks readData for
			// its lowest address again.
			if (values.length != 64) {
				HiLogger.infoln("Read words count is not 64 \n" + Arrays.toString(values));
				logger.debug("Read words count is not 64 \n" + Arrays.toString(values));
				if (++failures >= RETRYTIMES) {
					throw new TimeoutException("Read words count is not 64");
				}
			} else {

				for (int i = 0; i < values.length; i++) {
					if (monitor.isCanceled()) {
						return false;
					}
					// Word i sits 4*i bytes past the block start, so block 0x1000 with i = 3 gives
					// 0x100C. The lookup only hits if readData's keys use the form
					// toRegularHexString produces.
					String address = DataHelper.addHexString(minAddress, i * 4);
					address = DataHelper.toRegularHexString(address, true);
					// Words outside the key set are skipped, so one block can serve several
					// scattered wanted addresses.
					if (readData.getKeySet().contains(address)) {
						readData.put(address, DataHelper.toRegularHexString(values[i], true));
					}
				}
			}

			minAddress = readData.getMinAddress();
		}
		return true;
	}

	/**
	 * Raw send for user-typed commands: auto-receive is switched on and earlier output is logged
	 * and dropped first, but no reply is awaited.
	 */
	public synchronized void executeUserUICommand(IConnection<?> connection, String command) throws IOException {
		connection.setAutoReceive(true);
		outputBuffer();
		connection.send(command);
	}

	/**
	 * Makes up to three watchdog attempts, then starts regtool only after a success and returns
	 * regtool's result. The cancel check in finally returns false and, being a return inside
	 * finally, also discards an IOException thrown by an attempt.
	 */
	public boolean executeWatchDogMultiple(IProgressMonitor monitor, SerialConnection connection, String command)
			throws IOException {
		int count = 2;

		boolean success = false;

		try {
			if (monitor.isCanceled()) {
				return false;
			}
			success = executeWatchDog(monitor, connection, command);
			// count starts at 2, so this loop adds at most two retries after the first call.
			while (count-- > 0 && !success) {
				if (monitor.isCanceled()) {
					return false;
				}
				success = executeWatchDog(monitor, connection, command);
			}
		} finally {

			if (monitor.isCanceled()) {
				return false;
			}

			if (success) {
				success = startRegTool(connection);
			}

		}
		return success;
	}

	/**
	 * Sends the command followed by four newlines, then spins without sleeping until the
	 * lowercased buffer holds the watchdog-enabled marker, "can't open" or "[end]", until 60 s
	 * pass, or until the monitor is canceled. Only the watchdog-enabled marker counts as success;
	 * the other two just end the wait early.
	 */
	private boolean executeWatchDog(IProgressMonitor monitor, SerialConnection connection, String command)
			throws IOException {

		boolean isSuccess = false;
		try {

			outputBuffer();
			HiLogger.infoln("Execute Command:\t" + command);
			connection.send(command + "\n\n\n\n");
			logger.info("Sending command:\t" + command + "\n");
			HiLogger.infoln("Sending Command:\t" + command);
			long start = System.currentTimeMillis();
			String executeStr = "";
			int len = this.receivedBuffer.length();
			String watchdog = WATCHDOG_ENABLE.toLowerCase();
			HiLogger.infoln("Please be patient, receiving executing result timeout is " + (TOTAL_TIMEOUT_WATCHDOG / 1000) + "s.");
			while (System.currentTimeMillis() - start < TOTAL_TIMEOUT_WATCHDOG && !monitor.isCanceled()) {

				if (len < this.receivedBuffer.length()) {
					len = this.receivedBuffer.length();
				}

				// The whole buffer is copied and lowercased on each pass, so a marker is found
				// anywhere in the reply, even without a line ending.
				executeStr = this.receivedBuffer.toString().toLowerCase();
				if (executeStr.indexOf(watchdog) != -1 ||
						executeStr.indexOf(WATCHDOG_NOTFIND.toLowerCase()) != -1 || executeStr.indexOf("[end]") != -1) {
					break;
				}

			}

			// The final buffer is checked once more, so a marker that arrives right at the timeout
			// still counts.
			String received = this.receivedBuffer.toString();
			executeStr = received.toLowerCase();
			if (executeStr.indexOf(watchdog) != -1) {
				HiLogger.receivedln(received);
				isSuccess = true;
				return isSuccess;
			} else if (executeStr.indexOf(WATCHDOG_NOTFIND.toLowerCase()) != -1) {
				HiLogger.warningln("Warning: watchdog file does not exist in the device.");
			}

			return isSuccess;
		} finally {
			// Logging happens here so that it runs on every exit, and a failure also prints the
			// captured reply. logBuffer is emptied afterwards because the other methods reuse it.
			try {
				appendEndExecuteCommnadLog(command);
				logger.info(logBuffer.toString());

				if (!isSuccess) {
					HiLogger.warningln("No flag [" + WATCHDOG_ENABLE + "] received:");
					HiLogger.receivedln(logBuffer.toString());
				}

				logBuffer.delete(0, logBuffer.length());

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	String REG_TOOL = "regtool\n";

	private String[] readWordValuesAt(IProgressMonitor monitor, SerialConnection connection, String hexAddress)
			throws IOException, TimeoutException, NullResultException, RemoteNoResponseException {
		HiLogger.infoln("hexAddress\t" + hexAddress);
		// Asks for the block at hexAddress, and the caller expects 64 words back. The newline is
		// appended here because executeHIMDLCommand sends the string as is.
		String command = "himd.l " + hexAddress + " " + "0xFF";
		List<String> receivedLines = executeHIMDLCommand(monitor, connection, command + "\n");

		// An empty list, such as a canceled call returns, is reported as NullResultException
		// rather than as a cancellation.
		if (receivedLines.isEmpty()) {
			throw new NullResultException("RegisterComm_Invalid_Data_Format_Received");
		}
		// DataHelper turns the reply lines into hex strings; an empty result means no usable data
		// was recognized.
		List<String> hexByteStrings = DataHelper.convertToWordOrByteHexStrings(receivedLines);
		if (hexByteStrings.isEmpty()) {
			HiLogger.warning("RegisterComm_Invalid_Data_Format_Received");
			throw new NullResultException("RegisterComm_None_HexByteStrings_Get_From:\t" + receivedLines);
		}

		return hexByteStrings.toArray(new String[hexByteStrings.size()]);

	}

	/**
	 * Writes each address/value pair in order with one himm command and returns true on cancel as
	 * on success. When a command finally times out or gets no reply, checkKernelReboot picks the
	 * exception: DeviceRestartedException if a restart is seen, otherwise NoAutoRebootException.
	 * Because checkKernelReboot either throws or returns false, both catches end by throwing.
	 */
	public synchronized boolean write(IProgressMonitor monitor, SerialConnection connection, String[][] pairs,
			int timeoutRebootCheck) throws IOException, NullResultException, InvalidHexStringException,
			DeviceRestartedException, NoAutoRebootException {

		String command;
		if (monitor.isCanceled()) {
			return true;
		}
		try {

			for (int i = 0; i < pairs.length; i++) {
				// Each pair is {address, value}; for example {"0x1000", "0x5"} becomes "himm
				// 0x1000 0x5\n".
				command = "himm " + pairs[i][0] + " " + pairs[i][1] + "\n";
				if (monitor.isCanceled()) {
					return true;
				}
				executeWriteMultipleCommand(monitor, connection, command, timeoutRebootCheck);

				if (monitor.isCanceled()) {
					return true;
				}
			}
			return true;
		} catch (TimeoutException e1) {
			boolean checkReboot = checkKernelReboot(monitor, timeoutRebootCheck);
			if (!checkReboot)
				throw newNoAutoRebootException(e1);
		} catch (RemoteNoResponseException e1) {
			boolean checkReboot = checkKernelReboot(monitor, timeoutRebootCheck);
			if (!checkReboot)
				throw newNoAutoRebootException(e1);
		} finally {
			// Logs and drops whatever the device sent, on every exit including exceptions.
			outputBuffer();
		}
		return true;
	}

	private NoAutoRebootException newNoAutoRebootException(Exception e) {
		logger.info("No auto reboot, throw NoAutoRebootException");
		return new NoAutoRebootException(e);
	}

	/**
	 * One himm write with recovery: a first try, then on any exception up to four retries. Each
	 * retry is preceded by a reboot check (skipped after a value mismatch) and by a regtool
	 * restart. On the last retry, I/O errors and mismatches surface as TimeoutException and a
	 * missing reply as RemoteNoResponseException; a DeviceRestartedException from any reboot check
	 * escapes at once.
	 */
	private List<String> executeWriteMultipleCommand(IProgressMonitor monitor, SerialConnection connection,
			String command, int timeoutRebootCheck) throws IOException, TimeoutException, RemoteNoResponseException,
			DeviceRestartedException {
		int count = RETRYTIMES;
		boolean finished = true;
		boolean needCheck = true;
		List<String> receivedLines = Collections.emptyList();
		try {
			if (monitor.isCanceled()) {
				return receivedLines;
			}
			receivedLines = executeWriteCommand(monitor, connection, command);
			// An empty list is treated as a timeout, which starts the retry loop below; a canceled
			// monitor is caught by that loop's first check.
			if (receivedLines.isEmpty()) {
				throw new TimeoutException();
			}
			return receivedLines;
		} catch (Exception e) {
			// count goes 4 → 3, 2, 1, 0 across the four retries, and setting finished to false
			// after a success ends the loop.
			while (count-- > 0 && finished) {
				try {

					if (monitor.isCanceled()) {
						return receivedLines;
					}

					// A mismatch means the device answered, so the next retry skips the reboot
					// wait; any other failure may be a restart, which checkKernelReboot turns into
					// DeviceRestartedException.
					if (needCheck) {
						try {
							checkKernelReboot(monitor, timeoutRebootCheck);
						} catch (DeviceRestartedException e1) {
							throw e1;
						}
					}
					// Re-armed so that a later failure of another kind checks for a reboot again.
					needCheck = true;
					if (monitor.isCanceled()) {
						return receivedLines;
					}
					// regtool is restarted before every retry, and its result is not checked.
					startRegTool(connection);
					receivedLines = executeWriteCommand(monitor, connection, command);

					if (monitor.isCanceled()) {
						return receivedLines;
					}
					if (receivedLines.isEmpty()) {
						throw new TimeoutException();
					}
					finished = false;
				} catch (IOException e1) {
					e1.printStackTrace();
					if (count == 0) {
						throw new TimeoutException();
					}
				} catch (TimeoutException e2) {
					e2.printStackTrace();
					if (count == 0) {
						throw e2;
					}
				} catch (RemoteNoResponseException e3) {
					e3.printStackTrace();
					if (count == 0) {
						throw e3;
					}

				} catch (UnMatchException e1) {
					needCheck = false;
					e1.printStackTrace();
					if (count == 0) {
						throw new TimeoutException(e1);
					}
				}
			}
		} finally {

			// This check runs on every exit where needCheck is still true, including a first-try
			// success, so each successful write waits up to timeoutRebootCheck ms for the
			// kernel-start marker. A DeviceRestartedException thrown here replaces the returned
			// lines or any pending exception.
			if (monitor.isCanceled()) {
				return receivedLines;
			}
			if (needCheck) {
				try {
					checkKernelReboot(monitor, timeoutRebootCheck);
				} catch (DeviceRestartedException e1) {
					throw e1;
				}
			}

		}

		return receivedLines;
	}

	/**
	 * Detects a restart by sleeping in 1 s steps for up to timeoutRebootCheck ms until
	 * KERNEL_STARTING appears anywhere in the buffer. Without that marker it returns false. With
	 * it, the method waits for KERNEL_REBOOT_FLAG and then throws DeviceRestartedException in both
	 * outcomes, so it never returns true.
	 */
	boolean checkKernelReboot(IProgressMonitor monitor, int timeoutRebootCheck)
			throws DeviceRestartedException {
		long time;
		boolean rebooted = false;
		time = System.currentTimeMillis();

		try {
			HiLogger.infoln("Please wait for " + timeoutRebootCheck / 1000 + "s" + " to check the flag of '"
					+ TrainingComm.this.KERNEL_STARTING + "'");
			// For example, timeoutRebootCheck 10000 allows about ten 1 s sleeps, and a cancel ends
			// the wait sooner.
			while (System.currentTimeMillis() - time < timeoutRebootCheck && !monitor.isCanceled()
					&& this.receivedBuffer.indexOf(KERNEL_STARTING) <= -1) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The 3-minute limit below is measured from the same start time, so it includes the
			// time already spent waiting above.
			if (this.receivedBuffer.indexOf(KERNEL_STARTING) > -1) {

				int timeoutMIN = 3;
				int timeout = 60000 * timeoutMIN;
				HiLogger.infoln(TrainingComm.this.KERNEL_STARTING + ", Please wait kernel to start for " + timeoutMIN
						+ " minutes.");
				while (System.currentTimeMillis() - time < timeout && !monitor.isCanceled()
						&& this.receivedBuffer.indexOf(KERNEL_REBOOT_FLAG) <= -1) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Restarts the clock for a fixed 15 s settling pause, which runs only when
				// KERNEL_REBOOT_FLAG was seen.
				time = System.currentTimeMillis();
				timeout = 15000;

				if (this.receivedBuffer.indexOf(KERNEL_REBOOT_FLAG) > -1) {

					HiLogger.warningln(MessagesKey.DEVICE_REBOOTED);
					HiLogger.infoln("Waiting kernel ready for " + timeout / 1000 + " seconds.");
					logger.info("Waiting kernel ready for " + timeout / 1000 + "seconds.");
					while (System.currentTimeMillis() - time < timeout && !monitor.isCanceled()) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// rebooted is set before the throw, so the log written in finally reports
					// true.
					rebooted = true;
					throw new DeviceRestartedException();
				} else {

					// A kernel that started without the flag is still reported as a restart.
					HiLogger.warningln("No flag '" + TrainingComm.this.KERNEL_REBOOT_FLAG
							+ "' received, kernel may not work well.");
					rebooted = true;
					throw new DeviceRestartedException();
				}
			}
		} finally {
			try {
				appendEndRebootCheckLog(timeoutRebootCheck, rebooted);
				logger.info(logBuffer);
				logBuffer.delete(0, logBuffer.length());
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Scratch builder for log blocks, shared by all methods; each clears it before and after use.
	 */
	StringBuilder logBuffer = new StringBuilder();

	/**
	 * Logs the buffer between banner lines and then removes exactly the characters it logged. Text
	 * appended after len was read stays for the next reader, and an empty buffer is left alone
	 * with nothing logged.
	 */
	public void outputBuffer() {
		int len = this.receivedBuffer.length();
		if (len == 0) {
			return;
		}
		this.logBuffer.delete(0, this.logBuffer.length());
		this.logBuffer.append("\n==================Clear Buffer Start======================\n");
		this.logBuffer.append(this.receivedBuffer.substring(0, len));
		this.logBuffer.append("\n==================Clear Buffer End========================\n");
		logger.info(logBuffer.toString());
		this.logBuffer.delete(0, logBuffer.length());

		this.receivedBuffer.delete(0, len);
	}

	/**
	 * With count starting at 1 the loop runs once: the decrement leaves count at 0, so every
	 * caught exception is rethrown and the result is whatever executeTFTPCommand returned.
	 */
	public boolean executeMultipleSetCommand(IProgressMonitor monitor, SerialConnection connection, String command,
			int timout) throws IOException, TimeoutException, RemoteNoResponseException {

		int count = 1;
		boolean success = false;
		while (!success && count-- > 0) {
			try {
				success = executeTFTPCommand(monitor, connection, command, timout);
			} catch (IOException e) {
				e.printStackTrace();
				if (count == 0) {
					throw e;
				}
			} catch (TimeoutException e1) {
				e1.printStackTrace();
				if (count == 0) {
					throw e1;
				}
			} catch (RemoteNoResponseException e2) {
				e2.printStackTrace();
				if (count == 0) {
					throw e2;
				}
			}
		}
		return success;
	}

	/**
	 * Sends the command unchanged, with no newline added, and cuts the reply into lines. Success
	 * needs exactly one parsed line and a trimmed buffer that ends in "\n#". The limit is an idle
	 * timeout: start is reset whenever the buffer grows, so steady output keeps the method
	 * waiting.
	 */
	private boolean executeTFTPCommand(IProgressMonitor monitor, SerialConnection connection, String command,
			int timout) throws IOException, TimeoutException, RemoteNoResponseException {

		try {
			outputBuffer();
			if (monitor.isCanceled()) {
				return false;
			}
			HiLogger.infoln("Execute command:\t" + command);
			connection.send(command);
			HiLogger.info("Sending command:\t" + command);
			logger.info("Sending command:\t" + command);
			int totalLen = this.receivedBuffer.length();
			int lastIndex = 0;

			int lastLineIndex = 0;
			int tempLineIndex = -1;
			List<String> lines = new ArrayList<String>();
			String tempLine = "";

			long start = System.currentTimeMillis();
			HiLogger.infoln("Please be patient, receiving executing result timeout is " + (timout / 1000) + "s.");
			while (System.currentTimeMillis() - start <= timout) {
				if (this.receivedBuffer.length() > totalLen) {
					start = System.currentTimeMillis();
					totalLen = this.receivedBuffer.length();
				}
				if (monitor.isCanceled()) {
					return false;
				}
				// lastIndex stays 0, so this only skips parsing until the first byte has arrived;
				// the loop spins without sleeping.
				if (totalLen == lastIndex) {
					// wait data received
					continue;
				}

				// Lines are cut between successive CRLFs. For "ab\r\ncd\r\n" the first cut is "ab"
				// (indexes 0 to 2); lastLineIndex then becomes 2 and the next cut is "\r\ncd", so
				// every line after the first keeps its leading CRLF. Starting the search at
				// lastLineIndex + 1 is what steps past the CRLF just used.
				while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1
						&& System.currentTimeMillis() - start <= timout) {
					if (monitor.isCanceled()) {
						return false;
					}
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}

					tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
					lastLineIndex += tempLine.length();
					lines.add(tempLine);
				}

				// Once a second line has been parsed this can never succeed, and the method waits
				// out the idle timeout.
				if (lines.size() == 1 && this.receivedBuffer.toString().trim().endsWith("\n#")) {
					HiLogger.info(this.receivedBuffer.toString());
					return true;
				}

			}
			// After the timeout, silence raises RemoteNoResponseException and any other reply
			// gives plain false.
			if (this.receivedBuffer.length() == 0) {
				HiLogger.warningln("Nothing received from the device for the command:\t" + command);
				throw new RemoteNoResponseException();
			} else {
				HiLogger.warningln(this.receivedBuffer.toString());
				return false;
			}
		} finally {
			try {
				appendEndExecuteCommnadLog(command);
				logger.info(logBuffer.toString());
				logBuffer.delete(0, logBuffer.length());

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Sends a read command and collects lines, cut as in executeTFTPCommand, until one contains
	 * "[END]"; that line is included. The 60 s limit is fixed and incoming data does not extend
	 * it. A line containing lowercase "error" aborts with TimeoutException, and a canceled monitor
	 * yields an empty list.
	 */
	private List<String> executeHIMDLCommand(IProgressMonitor monitor, SerialConnection connection, String command)
			throws IOException, TimeoutException, RemoteNoResponseException {
		try {
			outputBuffer();
			HiLogger.info("Execute command:\t" + command);
			connection.send(command);
			HiLogger.info("Sending command:\t" + command);
			logger.info("Sending command:\t" + command);
			int totalLen = this.receivedBuffer.length();
			int lastIndex = 0;

			int lastLineIndex = 0;
			int tempLineIndex = -1;
			List<String> lines = new ArrayList<String>();
			String tempLine = "";

			long start = System.currentTimeMillis();
			HiLogger.infoln("Please be patient, receiving executing result timeout is " + (TOTAL_TIMEOUT_HIMM / 1000)
					+ "s.");
			while (System.currentTimeMillis() - start < TOTAL_TIMEOUT_HIMM) {
				if (this.receivedBuffer.length() > totalLen) {
					totalLen = this.receivedBuffer.length();
				}
				if (monitor.isCanceled()) {
					return Collections.emptyList();
				}
				if (totalLen == lastIndex) {
					// wait data received
					continue;
				}

				while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1
						&& System.currentTimeMillis() - start < TOTAL_TIMEOUT_HIMM) {
					if (monitor.isCanceled()) {
						return Collections.emptyList();
					}
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}

					tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
					lastLineIndex += tempLine.length();
					lines.add(tempLine);
					if (tempLine.contains("error")) {
						throw new TimeoutException("error received:\t" + command);
					}

					if (tempLine.contains("[END]")) {
						return lines;
					}
				}
			}
			// After the limit, no reply at all raises RemoteNoResponseException and a buffer
			// without "[END]" raises TimeoutException. Otherwise the lines parsed so far are
			// returned, which covers an "[END]" not yet followed by CRLF.
			if (this.receivedBuffer.length() == 0) {
				HiLogger.warningln("Nothing received from the device for the command:\t" + command);
				throw new RemoteNoResponseException();
			}
			HiLogger.warningln("Received:\t" + this.receivedBuffer.toString());
			if (this.receivedBuffer.indexOf("[END]") == -1) {
				throw new TimeoutException("No end flag gotten:\t" + command);
			}
			return lines;

		} finally {
			try {
				appendEndExecuteCommnadLog(command);
				logger.info(logBuffer.toString());
				logBuffer.delete(0, logBuffer.length());

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like executeHIMDLCommand, but the "[END]" line only ends collection; himm commands are
	 * then checked against the reply. A reply whose second-to-last line lacks the address or "-->
	 * value" raises UnMatchException, which the callers treat differently from a timeout.
	 */
	private List<String> executeWriteCommand(IProgressMonitor monitor, SerialConnection connection, String command)
			throws IOException, TimeoutException, RemoteNoResponseException, UnMatchException {
		try {
			outputBuffer();
			HiLogger.info("Execute command:\t" + command);
			connection.send(command);
			HiLogger.info("Sending command:\t" + command);
			logger.info("Sending command:\t" + command);
			int totalLen = this.receivedBuffer.length();
			int lastIndex = 0;

			int lastLineIndex = 0;
			int tempLineIndex = -1;
			List<String> lines = new ArrayList<String>();
			String tempLine = "";

			long start = System.currentTimeMillis();
			HiLogger.infoln("Please be patient, receiving executing result timeout is " + (TOTAL_TIMEOUT_HIMM / 1000)
					+ "s.");
			out: while (System.currentTimeMillis() - start < TOTAL_TIMEOUT_HIMM) {
				if (this.receivedBuffer.length() > totalLen) {
					totalLen = this.receivedBuffer.length();
				}
				if (monitor.isCanceled()) {
					return Collections.emptyList();
				}
				if (totalLen == lastIndex) {
					// wait data received
					continue;
				}

				while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1
						&& System.currentTimeMillis() - start < TOTAL_TIMEOUT_HIMM) {
					if (monitor.isCanceled()) {
						return Collections.emptyList();
					}
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}

					tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
					lastLineIndex += tempLine.length();
					lines.add(tempLine);
					if (tempLine.contains("error")) {
						HiLogger.warningln("Received:\t" + this.receivedBuffer.toString());
						throw new TimeoutException("error received:\t" + command);
					}

					if (tempLine.contains("[END]")) {
						// Leaves both loops, so the himm check below runs with the "[END]" line as
						// the last entry.
						break out;
					}
				}
			}
			if (this.receivedBuffer.length() == 0) {
				HiLogger.warningln("Nothing received from the device for the command:\t" + command);
				throw new RemoteNoResponseException();
			}
			// Splits the command, so "himm 0x1000 0x5\n" becomes ["himm", "0x1000", "0x5"]; both
			// operands pass through toRegularHexString before they are searched for in the reply.
			String[] split = command.replace("\n", "").split(" ");
			if (split[0].equals("himm")) {
				try {
					String address = DataHelper.toRegularHexString(split[1], true);
					String value = DataHelper.toRegularHexString(split[2], true);
					logger.debug("address=\t" + address + "\tValue=\t" + value);
					String validValue = "--> " + value;
					// At least three lines are needed. The second-to-last is taken as the result
					// because the last is the "[END]" line when collection ended normally; for
					// [echo, result, [END]] that is index 1. Fewer lines raise TimeoutException.
					if (lines.size() > 2) {
						String resultLine = lines.get(lines.size() - 2);
						logger.debug("Find values \"" + validValue + "\"" + "," + "\"" + address + "\"" + " at " + "\""
								+ resultLine + "\".");
						if (resultLine.indexOf("--> " + value) != -1 && resultLine.indexOf(address) != -1) {
							return lines;
						} else {

							HiLogger.warningln("Received:\t" + this.receivedBuffer.toString());
							throw new UnMatchException("Himm result unmatch with the expected result");
						}
					} else {
						HiLogger.warningln("Received:\t" + this.receivedBuffer.toString());
						throw new TimeoutException();
					}
				} catch (InvalidHexStringException e) {
					e.printStackTrace();
				}
			}

			if (this.receivedBuffer.indexOf("[END]") == -1) {
				HiLogger.warningln("Received:\t" + this.receivedBuffer.toString());
				throw new TimeoutException("No end flag gotten:\t" + command);
			}
			return lines;

		} finally {
			try {
				appendEndExecuteCommnadLog(command);
				logger.info(logBuffer.toString());
				logBuffer.delete(0, logBuffer.length());

			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes each address in readdata back with its stored value through himm, after a 1 s pause.
	 * Unlike write, failures are retried without reboot checks and simply propagate; a cancel
	 * returns false.
	 */
	public boolean reset(IProgressMonitor monitor, SerialConnection connector, ReadData readdata) throws IOException,
			TimeoutException, InvalidHexStringException, RemoteNoResponseException {
		String command;
		if (monitor.isCanceled()) {
			return false;
		}

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (monitor.isCanceled()) {
			return false;
		}

		Set<String> keySet = readdata.getKeySet();
		for (String address : keySet) {
			if (monitor.isCanceled()) {
				return false;
			}
			command = "himm " + address + " " + readdata.getValue(address) + "\n";
			executeResetMutipleCommand(monitor, connector, command);
		}

		return true;
	}

	/**
	 * A first try, then on any exception up to four retries, each preceded by a regtool restart.
	 * An empty list from a canceled call counts as done. The last retry rethrows, with a mismatch
	 * wrapped in TimeoutException.
	 */
	private List<String> executeResetMutipleCommand(IProgressMonitor monitor, SerialConnection connection,
			String command) throws IOException, TimeoutException, RemoteNoResponseException {
		boolean finished = true;
		int count = RETRYTIMES;
		List<String> receivedLines = Collections.emptyList();
		try {
			receivedLines = executeWriteCommand(monitor, connection, command);
			finished = false;
		} catch (Exception e) {
			while (count-- > 0 && finished) {
				startRegTool(connection);
				try {
					receivedLines = executeWriteCommand(monitor, connection, command);
					finished = false;
				} catch (IOException e1) {
					e1.printStackTrace();
					if (count == 0) {
						throw e1;
					}
				} catch (TimeoutException e2) {
					e2.printStackTrace();
					if (count == 0) {
						throw e2;
					}
				} catch (RemoteNoResponseException e3) {
					e3.printStackTrace();
					if (count == 0) {
						throw e3;
					}

				} catch (UnMatchException e4) {
					e4.printStackTrace();
					if (count == 0) {
						throw new TimeoutException(e4);
					}
				}
			}
		}
		return receivedLines;
	}

	/**
	 * Fills logBuffer with the current reply framed by the command. The command's final character
	 * is dropped, which removes the newline from newline-terminated commands, and an empty command
	 * would make substring throw.
	 */
	private void appendEndExecuteCommnadLog(String command) {
		logBuffer.delete(0, logBuffer.length());

		logBuffer.append("\n===========To Execute Command:" + command.substring(0, command.length() - 1)
				+ "======================\n");
		logBuffer.append(this.receivedBuffer.toString());
		logBuffer.append("\n===========Finished Execute Command: " + command.substring(0, command.length() - 1)
				+ "================\n");

	}

	/**
	 * Same framing for the reboot check, recording the wait in seconds and the outcome.
	 */
	private void appendEndRebootCheckLog(int timeoutRebootCheck, boolean rebooted) {
		logBuffer.delete(0, logBuffer.length());

		logBuffer.append("\n==========wait for " + timeoutRebootCheck / 1000 + "s to check reboot by the flag of '"
				+ KERNEL_STARTING + "'" + "============\n");
		logBuffer.append(this.receivedBuffer.toString());
		logBuffer.append("\n=========================End Check rebooted\t=" + rebooted
				+ "==============================\n");

	}

	/**
	 * Prints where UBOOT_HEAD1 occurs in a lowercased sample: "  u-boot " gives 2.
	 */
	public static void main(String[] args) {
		String string = "  U-Boot ";
		int index = string.toLowerCase().indexOf(UBOOT_HEAD1);
		System.out.println(index);

	}

	/**
	 * Watches the console while the device boots. On every line mentioning u-boot or fastboot it
	 * writes two 0x03 bytes straight to the remote stream, and it stops once a line shows
	 * FASTBOOT_FLAG1 or FASTBOOT_FLAG2. The clock restarts whenever the buffer grows, so it gives
	 * up only after timeout ms of silence; it returns false on silence or cancel.
	 */
	private boolean goIntoFastboot(IProgressMonitor monitor, SerialConnection activeConnection, int timeout) {
		boolean go = false;
		int totalLen = this.receivedBuffer.length();
		int lastIndex = 0;

		int lastLineIndex = 0;
		int tempLineIndex = -1;
		String tempLine = "";

		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < (timeout) && !go) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return false;
			}
			if (this.receivedBuffer.length() > totalLen) {
				start = System.currentTimeMillis();
				totalLen = this.receivedBuffer.length();
			}

			if (monitor.isCanceled()) {
				return false;
			}
			if (totalLen == lastIndex) {
				// wait data received
				continue;
			}
			// This inner loop has no time check; it drains every complete line present before the
			// outer loop tests go and the timer again.
			while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1) {
				if (monitor.isCanceled()) {
					return false;
				}

				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}

				tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);

				// entered into u-boot
				if (tempLine.toLowerCase().indexOf(UBOOT_HEAD1) != -1 || tempLine.toLowerCase().indexOf(UBOOT_HEAD2) != -1) {
					try {
						if (monitor.isCanceled()) {
							return false;
						}

						// send Ctrl+C twice to stop the autoboot
						activeConnection.getRemoteOutputStream().write(3);
						activeConnection.getRemoteOutputStream().write(3);

					} catch (IOException e) {
						if (monitor.isCanceled()) {
							return false;
						}
						e.printStackTrace();
					}
				}
				// started
				if (tempLine.toLowerCase().indexOf(FASTBOOT_FLAG1) > -1
						|| tempLine.toLowerCase().indexOf(FASTBOOT_FLAG2) > -1) {
					if (monitor.isCanceled()) {
						return false;
					}
					go = true;

				}

				HiLogger.received(tempLine);

				// The line is echoed before the cursor advances past it, so each complete line is
				// shown once.
				lastLineIndex += tempLine.length();
			}

		}
		return go;
	}

	/**
	 * Runs three stages, each with its own clock: up to 300 s for a line containing
	 * KERNEL_STARTING, then up to 180 s for KERNEL_REBOOT_FLAG, then a 15 s pass that only echoes
	 * output. Only a missing KERNEL_STARTING line or a cancel gives false; a missing
	 * KERNEL_REBOOT_FLAG just logs a warning and still returns true. The 1 s sleeps happen only
	 * while nothing has been received yet.
	 */
	private boolean goIntoKernel(IProgressMonitor monitor, SerialConnection activeConnection) {
		int lastIndex = 0;
		int lastLineIndex = 0;
		int tempLineIndex = -1;
		String tempLine = "";
		long initTime = System.currentTimeMillis();
		// The buffer is drained first, so the markers must come from output that arrives after
		// this call.
		outputBuffer();
		int totalLen = this.receivedBuffer.length();

		// wait starting kernel
		int totalTimeout = 60000 * 5;
		HiLogger.infoln("\nPlease restart the device in " + totalTimeout / 1000 + " seconds.");
		start: while (System.currentTimeMillis() - initTime < totalTimeout) {
			if (monitor.isCanceled()) {
				return false;
			}
			if (this.receivedBuffer.length() > totalLen) {
				totalLen = this.receivedBuffer.length();
			}
			if (totalLen == lastIndex) {
				// wait data received
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1
					&& System.currentTimeMillis() - initTime < totalTimeout) {
				if (monitor.isCanceled()) {
					return false;
				}
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}

				tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
				if (tempLine.indexOf(this.KERNEL_STARTING) > -1) {
					// The marker line is not echoed and lastLineIndex is not advanced, so the next
					// stage parses and echoes this same line first.
					break start;
				} else {

					HiLogger.received(tempLine);
				}

				lastLineIndex += tempLine.length();
			}

		}

		// tempLine holds the last parsed line; it contains the marker only when the loop was left
		// through break start.
		if (tempLine.indexOf(this.KERNEL_STARTING) == -1) {
			return false;
		}
		// wait kernel ready
		initTime = System.currentTimeMillis();
		totalTimeout = 1000 * 180;
		complete: while (System.currentTimeMillis() - initTime < totalTimeout) {
			if (monitor.isCanceled()) {
				return false;
			}
			if (this.receivedBuffer.length() > totalLen) {
				totalLen = this.receivedBuffer.length();
			}
			if (totalLen == lastIndex) {
				// wait data received
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1
					&& System.currentTimeMillis() - initTime < totalTimeout) {
				if (monitor.isCanceled()) {
					return false;
				}
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}

				tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
				HiLogger.received(tempLine);
				lastLineIndex += tempLine.length();
				if (tempLine.indexOf(this.KERNEL_REBOOT_FLAG) > -1) {
					break complete;
				}
			}

		}

		// As above, the flag is present here only when the loop was left through break complete.
		if (tempLine.indexOf(this.KERNEL_REBOOT_FLAG) > -1) {
			HiLogger.infoln("Kernel started successfully, please wait for 15s.");
			initTime = System.currentTimeMillis();
			totalTimeout = 15000;
			while (System.currentTimeMillis() - initTime < totalTimeout) {
				if (monitor.isCanceled()) {
					return false;
				}
				if (this.receivedBuffer.length() > totalLen) {
					totalLen = this.receivedBuffer.length();
				}
				if (totalLen == lastIndex) {
					// wait data received
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1
						&& System.currentTimeMillis() - initTime < totalTimeout) {
					if (monitor.isCanceled()) {
						return false;
					}
					if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
						break;
					}

					tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
					HiLogger.received(tempLine);

					lastLineIndex += tempLine.length();
				}

			}

			return true;
		} else {
			HiLogger.warningln("\nNo flag '" + TrainingComm.this.KERNEL_REBOOT_FLAG + "' received, kernel may not work well.");
		}

		return true;
	}

	/**
	 * Builds a job, without scheduling or storing it, that brings the device into fastboot and
	 * then runs the command. It makes up to three 15 s attempts, and stops retrying once fastboot
	 * is reached or an attempt received nothing. Commands starting with Commands.DDR_TRAINING go
	 * to executeDDRTraining and all others to executeDDRPressure; the job reports OK whatever
	 * those produce.
	 */
	public Job executeUbootJob(final SerialConnection activeConnection, final String command, final int timeout) {
		logger.info("Uboot Training command='" + command + "'" + "\t timeout=\t" + timeout);
		Job job = new Job("Uboot") {
			IProgressMonitor monitor = null;

			protected void canceling() {
				if (monitor != null) {
					monitor.setCanceled(true);
				}
			}

			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled.");
					return Status.CANCEL_STATUS;
				}
				boolean fastbootStarted = false;
				for (int i = 0; i < 3; i++) {
					// Cleared before each attempt so the checks below see only this attempt's
					// output.
					receivedBuffer.delete(0, receivedBuffer.length());
					// fastboot timeout is 15s
					HiLogger.infoln("\nPlease restart the device in 15 seconds.");
					logger.info("Please restart the device in 15 seconds.");
					int fastbootTimeout = 15000;
					fastbootStarted = goIntoFastboot(monitor, activeConnection, fastbootTimeout);
					if (monitor.isCanceled()) {
						logger.info("User Cancelled.");
						return Status.CANCEL_STATUS;
					}

					logger.info("Received:\t" + receivedBuffer.toString());
					if (fastbootStarted) {
						break;
					} else if (receivedBuffer.length() == 0) {
						break;
					} else {
						logger.info("Failed to get in to Fastboot,retry started.");
						HiLogger.infoln("\n\nFailed to get in to Fastboot,retry started.");
					}
				}
				// Silence is checked before the fastboot failure, so a fully silent device reports
				// "No response." instead.
				if (receivedBuffer.length() == 0) {
					HiLogger.warningln("No response.");
					logger.info("No response.");
					return Status.CANCEL_STATUS;
				}

				if (monitor.isCanceled()) {
					logger.info("User Cancelled.");
					return Status.CANCEL_STATUS;
				}

				if (!fastbootStarted) {
					HiLogger.warningln("Failed to get in to Fastboot please try later.");
					logger.info("Failed to get in to Fastboot please try later.");
					return Status.CANCEL_STATUS;
				} else {
					// The fastboot output is dropped and a short pause given before the command is
					// sent.
					receivedBuffer.delete(0, receivedBuffer.length());
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					if (command.startsWith(Commands.DDR_TRAINING)) {
						executeDDRTraining(monitor, activeConnection, command, timeout);
					} else {
						executeDDRPressure(monitor, activeConnection, command, timeout);
					}

				}
				return Status.OK_STATUS;

			}

		};

		return job;
	}

	/**
	 * Runs the training command and logs each kind of failure. Then, in finally, it shows the text
	 * from "DDR Training:" up to, but not including, "save flag". A cancel returns from finally
	 * without the report.
	 */
	private void executeDDRTraining(IProgressMonitor monitor, SerialConnection activeConnection, String command,
			int timeout) {
		HiLogger.infoln("\n\nFastboot started Successfully:");
		logger.info("Fastboot started Successfully:");

		try {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			executeDDRTrainingCommand(monitor, activeConnection, command + "\n", timeout);
		} catch (RemoteNoResponseException e) {
			logger.info("Remote no responsed", e);
			HiLogger.warning("Remote no responsed.");
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			e.printStackTrace();
		} catch (IOException e) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			logger.debug(e);
			HiLogger.warning("Uboot:Execute ddrtraining error");
			e.printStackTrace();
		} catch (TimeoutException e) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			HiLogger.warning("Execute timeout!!!");
			e.printStackTrace();

			logger.debug(e);
		} finally {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			logger.info("Received:\t" + receivedBuffer.toString());

			// For example, with "DDR Training:" at 120 and "save flag" at 480, characters 120 to
			// 479 are shown.
			int startTraining = receivedBuffer.indexOf("DDR Training:");
			String trainingResult;
			if (startTraining != -1) {
				int endTraining = receivedBuffer.indexOf("save flag");
				if (endTraining != -1) {

					trainingResult = receivedBuffer.substring(startTraining, endTraining);

					HiLogger.infoln("\n\n" + trainingResult);
				} else {
					HiLogger.infoln("No End Flag [save flag] found");
					logger.info("No End Flag [save flag] found");
				}
			} else {
				HiLogger.infoln("No Start Flag [DDR Training:] found");
				logger.info("No Start Flag [DDR Training:] found");
			}
		}

	}

	/**
	 * Same flow as executeDDRTraining, except that nothing is cut out: the whole reply goes only
	 * to the log in finally.
	 */
	private void executeDDRPressure(IProgressMonitor monitor, SerialConnection activeConnection, String command,
			int timeout) {
		HiLogger.infoln("\n\nFastboot started Successfully:");
		logger.info("Fastboot started Successfully:");

		try {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			executeDDRTrainingCommand(monitor, activeConnection, command + "\n", timeout);
		} catch (RemoteNoResponseException e) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			HiLogger.warning("No Response!");
			logger.debug("No Response!", e);
			e.printStackTrace();
		} catch (IOException e) {
			if (monitor.isCanceled()) {
				return;
			}
			logger.debug("Uboot:Execute ddrpressure error", e);
			HiLogger.warning("Uboot:Execute ddrpressure error");
			e.printStackTrace();
		} catch (TimeoutException e) {
			if (monitor.isCanceled()) {
				return;
			}
			logger.debug("Timeout!!!", e);
			HiLogger.warning("Timeout!!!");
			e.printStackTrace();
		} finally {

			logger.info("Result " + receivedBuffer.toString());
		}
	}

	/**
	 * Clears the buffer, sends a 0x03 byte and then the command, and echoes each complete line for
	 * the full timeout. No reply content ends the wait early; only a cancel does. An empty buffer
	 * afterwards raises RemoteNoResponseException, and the loop spins without sleeping.
	 */
	private void executeDDRTrainingCommand(IProgressMonitor monitor, SerialConnection connection, String command,
			int timeout) throws RemoteNoResponseException, IOException, TimeoutException {

		if (monitor.isCanceled()) {
			return;
		}
		HiLogger.info("Execute command:\t" + command.substring(0, command.length()));
		logger.debug("command:\t" + command);

		this.receivedBuffer.delete(0, this.receivedBuffer.length());

		// Ctrl+C first, then the command
		connection.send(new String(new byte[] { 3 }));
		connection.send(command);

		if (monitor.isCanceled()) {
			logger.info("User Cancelled.");
			return;
		}

		int lastLineIndex = 0;
		int tempLineIndex = -1;
		String tempLine = "";

		long start = System.currentTimeMillis();
		// timeout is in milliseconds, as passed in to executeUbootJob.
		while (System.currentTimeMillis() - start < timeout) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}

			// line has new data
			while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1) {
				if (monitor.isCanceled()) {
					logger.info("User Cancelled.");
					return;
				}
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}

				tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
				HiLogger.received(tempLine);

				lastLineIndex += tempLine.length();
			}

		}

		if (this.receivedBuffer.length() == 0) {
			if (monitor.isCanceled()) {
				logger.info("User Cancelled.");
				return;
			}
			throw new RemoteNoResponseException();
		}
	}

	/**
	 * Gives up to four chances to restart the device into the kernel, each a full goIntoKernel
	 * wait. A silence warning is printed after each failed attempt and once more at the end, and
	 * the buffer is drained before returning.
	 */
	public boolean handleBootByHand(IProgressMonitor monitor, SerialConnection activeConnection, List<String> commands) {
		boolean started = false;
		int count = RETRYTIMES;
		while (count-- > 0 && !started) {

			if (monitor.isCanceled()) {
				return false;
			}

			started = goIntoKernel(monitor, activeConnection);
			if (started) {
				break;
			} else {
				if (this.receivedBuffer.length() == 0) {
					HiLogger.warningln(MessagesKey.NO_RESPONSE);
				}
				HiLogger.infoln("\n\nFailed to get in to Kernel, retry started.");
			}
		}
		if (this.receivedBuffer.length() == 0) {
			HiLogger.warningln(MessagesKey.NO_RESPONSE);
		}
		if (!started) {
			HiLogger.warningln("Failed to get in to Kernel please try later.");
		}

		outputBuffer();
		return started;
	}

	/**
	 * Reattaches the logger streams to the active connection. Every cached stream is removed
	 * first; the default logger stream and the console stream are then added back only while no
	 * run is flagged. During a run these streams therefore stay detached, and finished() restores
	 * them through setRunning. When the default stream is null the removal step is skipped as
	 * well.
	 */
	public void actived() {
		IConnection<?> activeConnection = ConnectionManager.INSTANCE.getActiveConnection();
		if (activeConnection == null) {
			return;
		}
		if (activeConnection.isConnected()) {
			OutputStream out = HiLogger.getDefaultStream();
			if (out != null) {
				for (Object object : cache.toArray()) {
					if (object instanceof OutputStream) {
						activeConnection.removeOutputStream((OutputStream) object);
					}
				}
				if (!running) {
					cache.add(out);
					activeConnection.addOutputStream(out);
					activeConnection.setAutoReceive(true);
				}
			}
			OutputStream consoleLog = HiLogger.INSTANCE.getOut();
			if (consoleLog != null) {
				if (!running) {
					activeConnection.addOutputStream(consoleLog);
					cache.add(consoleLog);
				}
			}
		}

	}

	/**
	 * Streams this class attached to a connection, so that deactived can remove exactly those.
	 */
	private List<OutputStream> cache = new ArrayList<OutputStream>();
	/**
	 * Raw capture file opened in connected and closed in unconnectioned.
	 */
	FileOutputStream fileOutputStream;

	public void deactived() {
		deactived(ConnectionManager.INSTANCE.getActiveConnection());

	}

	/**
	 * Detaches every cached stream from the given connection and forgets them; a null connection
	 * is ignored.
	 */
	public void deactived(IConnection<?> activeConnection) {
		if (activeConnection == null) {
			return;
		}

		for (Object object : cache.toArray()) {
			if (object instanceof OutputStream) {
				activeConnection.removeOutputStream((OutputStream) object);
			}
		}
		cache.clear();

	}

	public void activeConnectionChanged() {
		actived();

	}

	public void connectionSettingRemoved(IConnectorSetting connectionSettings) {

	}

	public void connectionSettingAdded(IConnectorSetting connectionSettings) {

	}

	/**
	 * Attaches the logger streams on connect. In the training tool every received byte is also
	 * copied to SerialData.txt in the working directory, which FileOutputStream truncates if it
	 * exists; a failure to open it is only printed.
	 */
	public void connected(IConnection<?> connection) {
		actived();

		if (IDEHelper.isHiTrainingTool()) {
			try {
				fileOutputStream = new FileOutputStream("SerialData.txt");
				connection.addOutputStream(fileOutputStream);
				connection.setAutoReceive(true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters: detach the logger streams, cancel any training job (warning first if a run is
	 * active), close the connection if it is still open, then detach and close the capture file.
	 */
	public void unconnectioned(IConnection<?> connection) {
		deactived(connection);
		stopTraining(true);
		if (connection != null && connection.isConnected()) {
			connection.close();
		}

		if (connection != null && fileOutputStream != null) {
			try {
				connection.removeOutputStream(fileOutputStream);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Cancels the registered job. When no run is flagged it cancels at once. Otherwise it needs
	 * the UI thread: with no active shell it cancels silently, and with one it uses syncExec,
	 * which blocks the caller until the optional warning dialog is closed. With no usable display
	 * it does nothing and the job stays registered.
	 */
	public void stopTraining(final boolean warning) {

		final Job job1 = job;

		if (job1 == null) {
			return;
		}
		if (!running) {
			job1.cancel();
			job = null;
			return;
		}

		Display display = Display.getDefault();
		if (display != null && !display.isDisposed()) {

			final Shell activeShell = display.getActiveShell();
			if (activeShell == null || activeShell.isDisposed()) {
				job1.cancel();
				job = null;
				return;
			}

			display.syncExec(new Runnable() {

				public void run() {

					try {

						// Checked on the UI thread and again after the dialog, because setJob or
						// another stopTraining may clear or replace the field meanwhile; the
						// field, not job1, is what gets canceled.
						if (job == null) {
							return;
						}
						if (warning) {
							MessageDialog.openWarning(activeShell, Messages.Warning,
									Messages.Connection_interrupted_training_will_be_cancelled);
						}

						if (job == null) {
							return;
						}
						job.cancel();
						job = null;

					} catch (Throwable e) {
						e.printStackTrace();
					}

				}
			});
		}
	}

	/**
	 * Set while a training run is active; actived reads it to keep the logger streams off the
	 * connection during the run.
	 */
	private boolean running = false;

	public void started(Job job) {
		setRunning(true);
	}

	public void finished() {
		setRunning(false);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Every change re-runs actived, so stream attachment follows the flag at once.
	 */
	public void setRunning(boolean running) {
		this.running = running;
		actived();
	}

	/**
	 * Before a serial connection closes, waits 100 ms and sends REGTOOL_CLOSE; any failure is only
	 * printed, so the disconnect continues.
	 */
	public void unconnectioning(IConnection<?> connection) {

		try {
			if (connection instanceof SerialConnection && connection.isConnected()) {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				connection.send(REGTOOL_CLOSE);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Command that ends regtool, sent before each start and before disconnect.
	 */
	String REGTOOL_CLOSE = "hiclose\n";
	String REGTOOL_CMD = "regtool\n";

	/**
	 * Sends the module command from preferences, starts regtool and pauses 1 s. Only an exception
	 * triggers retries, up to four. A first attempt on a closed connection returns false without
	 * retrying, and the result says whether regtool reported started.
	 */
	public boolean startRegTool(SerialConnection conn) {

		int count = RETRYTIMES;
		boolean started = false;
		try {
			if (conn instanceof SerialConnection && conn.isConnected()) {
				installKO(conn, getKoCommand());
				started = executeRegtool(conn);
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			while (count-- > 0 && !started) {
				try {
					if (conn instanceof SerialConnection && conn.isConnected()) {
						installKO(conn, getKoCommand());
						started = executeRegtool(conn);
						Thread.sleep(1000);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return started;
	}

	private String getKoCommand() {
		return HiToolPreferences.getKOCommand();
	}

	/**
	 * Sends the module command and waits 500 ms, then shows anything printed in that time as a
	 * warning. Nothing is parsed or checked, and the text stays in the buffer until the next
	 * outputBuffer. A null command is a no-op.
	 */
	public void installKO(SerialConnection connection, String koCommand) throws IOException {

		if (koCommand == null) {
			return;
		}

		outputBuffer();
		try {
			logger.debug("command\t" + koCommand);
			HiLogger.info("Execute command:\t" + koCommand);
			connection.send(koCommand);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			if (this.receivedBuffer.length() > 0) {
				HiLogger.warningln(this.receivedBuffer.toString());
			}
		}
	}

	/**
	 * Closes any running regtool, waits, starts it again, and looks for a line containing
	 * "regtool" in any case within 10 s. The buffer is not drained between the two sends, so
	 * output from the close command is parsed too.
	 */
	private boolean executeRegtool(SerialConnection connection) throws RemoteNoResponseException, IOException,
			TimeoutException {
		outputBuffer();
		HiLogger.info("Execute command:\t" + REGTOOL_CMD);

		// regtool close
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		connection.send(REGTOOL_CLOSE);
		logger.info("Sending command:\t" + REGTOOL_CLOSE);
		HiLogger.info("Sending command:\t" + REGTOOL_CLOSE);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// start regtool
		connection.send(REGTOOL_CMD);
		logger.debug("Sending command:\t" + REGTOOL_CMD);
		HiLogger.info("Sending command:\t" + REGTOOL_CMD);
		int totalLen = this.receivedBuffer.length();
		int lastIndex = 0;

		int lastLineIndex = 0;
		int tempLineIndex = -1;
		List<String> lines = new ArrayList<String>();
		String tempLine = "";

		long start = System.currentTimeMillis();
		// Spins without sleeping; only the 10 s limit ends a silent wait.
		while (System.currentTimeMillis() - start < TOTAL_TIMEOUT_REGTOOL) {
			if (this.receivedBuffer.length() > totalLen) {
				totalLen = this.receivedBuffer.length();
			}
			if (totalLen == lastIndex) {
				// wait data received
				continue;
			}

			while ((tempLineIndex = this.receivedBuffer.indexOf("\r\n", lastLineIndex + 1)) > -1
					&& System.currentTimeMillis() - start < TOTAL_TIMEOUT_REGTOOL) {
				if (lastLineIndex == tempLineIndex || tempLineIndex == -1) {
					break;
				}

				tempLine = this.receivedBuffer.substring(lastLineIndex, tempLineIndex);
				lastLineIndex += tempLine.length();
				lines.add(tempLine);
				if (tempLine.toLowerCase().contains("regtool")) {
					HiLogger.receivedln(this.receivedBuffer.toString());
					return true;
				}
			}
		}
		// After the limit, silence raises RemoteNoResponseException. "regtool" anywhere in the
		// buffer, even on an unterminated last line, still counts as started; otherwise
		// TimeoutException is raised.
		if (this.receivedBuffer.length() == 0) {
			throw new RemoteNoResponseException("Remote No Response");
		} else {
			String received = this.receivedBuffer.toString();
			HiLogger.warningln(received);
			if (received.toLowerCase().indexOf("regtool") == -1) {
				throw new TimeoutException("Timeout:\t" + this.receivedBuffer);
			}

			return true;
		}
	}

	public Job getJob() {
		return job;
	}

	/**
	 * Registers the job that stopTraining will cancel.
	 */
	public void setJob(Job job) {
		this.job = job;
	}

}
