/*
 * An Eclipse view holding two tabs, main and slave, each with its own DataModel. Most public
 * methods act on the selected tab's control through getCurrentControl, which returns null when no
 * usable tab is selected. Switching tabs refreshes the command toggle cache and moves auto-update
 * to the selected tab, stopping the other tab's scheduled tasks. Under a customer privilege both
 * tabs are loaded at startup from stored configuration files. On dispose the view stops every
 * scheduler, clears working directories or kills the tabs' processes, and closes the USB or I2C
 * device in a background job.
 */
package org.obvelin.s2.ui.views;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.part.ViewPart;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.cmm.COMM;
import org.obvelin.s2.cmm.I2CDLL;
import org.obvelin.s2.export.ExportUtils;
import org.obvelin.s2.export.TabConstants;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.model.exceptions.InvalidLineException;
import org.obvelin.s2.model.parser.Loader;
import org.obvelin.s2.model.parser.Saver;
import org.obvelin.s2.privilege.PrivilegeManager;
import org.obvelin.s2.runtime.ScheduledExecutorManager;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.ui.controls.MainTabItemControl;
import org.obvelin.s2.ui.controls.SlaveTabItemControl;
import org.obvelin.s2.util.TccPathUtil;
import org.xvolks.jnative.exceptions.NativeException;

public class S2MainViewPart extends ViewPart {

	private TabFolder tabFolder;

	private MainTabItemControl mainTabItemControl;

	private SlaveTabItemControl slaveTabItemControl;

	/**
	 * Maps "main" and "slave" to the customer configuration files; it is filled only in customer
	 * mode.
	 */
	private HashMap<String, File> customerFileList;

	static Logger logger = Logger.getLogger(S2MainViewPart.class);

	// false when running with a customer privilege
	private boolean isDeveloper = true;

	/**
	 * The constructor.
	 */
	public S2MainViewPart() {

	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// With tab page.
		tabFolder = new TabFolder(parent, SWT.NONE);
		tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
		// On each tab switch, refreshes the toggle cache for the newly selected model and starts
		// that tab's auto-update while stopping the other tab's.
		tabFolder.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				MainTabItemControl currentControl = getCurrentControl();
				if (currentControl == null) {
					return;
				}
				// update the cache
				DefineCommands.updateToggleState(currentControl.getDataModel());
				// enable the control
				enableCurrentControl(currentControl);
			}
		});

		// The main tab is created first, so it is the one selected when the view opens;
		// getCurrentControl treats each tab's control as a MainTabItemControl.
		TabItem mainTabItem = new TabItem(tabFolder, SWT.NONE);
		mainTabItem.setText(Messages.S2MainViewPart_main);
		mainTabItemControl = new MainTabItemControl(tabFolder, SWT.NONE);
		mainTabItemControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainTabItem.setControl(mainTabItemControl);

		TabItem slaveTabItem = new TabItem(tabFolder, SWT.NONE);
		slaveTabItem.setText(Messages.S2MainViewPart_slave);
		slaveTabItemControl = new SlaveTabItemControl(tabFolder, SWT.NONE);
		slaveTabItemControl.setLayoutData(new GridData(GridData.FILL_BOTH));
		slaveTabItem.setControl(slaveTabItemControl);

		// reload configuration for customer
		if (PrivilegeManager.isCustom()) {
			// Customer mode loads both tabs from the files ExportUtils finds; a missing or
			// unreadable file leaves that tab without a model, and each id is set before the model
			// is handed to its control.
			isDeveloper = false;
			customerFileList = ExportUtils.findCustomConfigurationFile();

			File mainFile = customerFileList.get("main");
			DataModel model = customerConfigReload(mainFile);
			if (model != null) {
				logger.info("Main Tab load config success");
				model.setId(DataModel.ID_MAIN);
				mainTabItemControl.setDataModel(model);
			}

			File slaveFile = customerFileList.get("slave");
			model = customerConfigReload(slaveFile);
			if (model != null) {
				logger.info("Slave Tab load config success");
				model.setId(DataModel.ID_SLAVE);
				slaveTabItemControl.setDataModel(model);
			}
			// enable the first control
			MainTabItemControl currentControl = getCurrentControl();
			// Does the selection listener's work for the tab selected at startup, since the
			// listener runs only on a later tab switch.
			if (currentControl == null) {
				return;
			}
			// update the cache
			DefineCommands.updateToggleState(currentControl.getDataModel());
			// enable the control
			enableCurrentControl(currentControl);
		}

	}

	/**
	 * Returns currently active tab.
	 */
	TabItem getCurrentTab() {
		TabItem selection[] = tabFolder.getSelection();
		// An empty selection array means no tab is selected.
		if (selection.length == 0) {
			return null;
		}
		return selection[0];
	}

	/**
	 * enable(startAutoScheduleTask) current tab item control and disable(stopAutoScheduleTask) other tab item
	 * control
	 * 
	 * @param currentControl
	 */
	private void enableCurrentControl(MainTabItemControl currentControl) {
		// A tab's tasks are started or stopped only when its model exists and its advance settings
		// ask for auto-update.
		if (currentControl == null) {
			return;
		}

		DataModel dataModel = null;
		boolean autoUpdate = false;

		// disable main and enable slave
		if (currentControl instanceof SlaveTabItemControl) {
			// Slave selected: start the slave's tasks, then stop the main tab's.
			SlaveTabItemControl slave = (SlaveTabItemControl) currentControl;
			dataModel = slave.getDataModel();
			if (dataModel != null) {
				autoUpdate = dataModel.getAdvanceSettings().isAutoUpdate();
				if (autoUpdate) {
					slave.startAutoScheduleTask();
				}
			}
			if (mainTabItemControl != null) {
				dataModel = mainTabItemControl.getDataModel();
				if (dataModel != null) {
					autoUpdate = dataModel.getAdvanceSettings().isAutoUpdate();
					// disable main
					if (autoUpdate) {
						// Processes are killed only when stopping the tasks reports true.
						if (mainTabItemControl.stopAutoScheduleTask()) {
							dataModel.forceToKillProcesses();
						}
					}
				}
			}
		} else {// disable slave and enable main
			MainTabItemControl main = currentControl;
			dataModel = main.getDataModel();
			if (dataModel != null) {
				autoUpdate = dataModel.getAdvanceSettings().isAutoUpdate();
				if (autoUpdate) {
					main.startAutoScheduleTask();
				}
			}
			if (slaveTabItemControl != null) {
				dataModel = slaveTabItemControl.getDataModel();
				if (dataModel != null) {
					autoUpdate = dataModel.getAdvanceSettings().isAutoUpdate();
					// disable slave
					if (autoUpdate) {
						if (slaveTabItemControl.stopAutoScheduleTask()) {
							dataModel.forceToKillProcesses();
						}
					}
				}
			}
		}
	}

	/**
	 * Get current selected control
	 */
	public MainTabItemControl getCurrentControl() {
		TabItem currentTab = getCurrentTab();
		if (currentTab == null) {
			return null;
		}
		Control control = currentTab.getControl();
		// A disposed control is reported as no control; a tab without a control also yields null
		// through the cast.
		if (control != null && control.isDisposed()) {
			return null;
		}
		return (MainTabItemControl) control;
	}

	/*
	 * Just for getting config file for customer
	 */
	public DataModel customerConfigReload(File file) {
		// Returns null when the file is missing or fails to load; errors are only logged, not
		// shown to the user.
		if (file != null && file.exists()) {
			DataModel dataModel = null;
			try {
				dataModel = Loader.load(file);

			} catch (IOException e) {
				logger.warn("Loading config file error", e);
				e.printStackTrace();

			} catch (InvalidLineException e) {
				logger.warn("Loading config file error", e);
				e.printStackTrace();
			}
			return dataModel;
		} else {
			logger.warn("Loading config file failed");
		}
		return null;
	}

	public void reload(File file) {
		try {
			// Unlike customerConfigReload, problems here are shown to the user in a warning
			// dialog.
			if (file == null || !file.exists()) {
				MessageDialog.openWarning(getSite().getShell(), Messages.Warning, Messages.S2MainViewPart_invalidConfigFile);
				return;
			}
			DataModel dataModel = Loader.load(file);
			Control control = getCurrentControl();
			if (control == null || dataModel == null) {
				return;
			}
			// Identity comparison decides which tab gets the model, and the matching id is set
			// before setDataModel.
			if (control == mainTabItemControl) {
				logger.info("Main load config file:\t" + file.getAbsolutePath());
				dataModel.setId(DataModel.ID_MAIN);
				mainTabItemControl.setDataModel(dataModel);
			} else if (control == slaveTabItemControl) {
				logger.info("Slave load config file:\t" + file.getAbsolutePath());
				dataModel.setId(DataModel.ID_SLAVE);
				slaveTabItemControl.setDataModel(dataModel);
			}

		} catch (InvalidLineException e) {
			e.printStackTrace();
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, e.getMessage());
			logger.error("load config file error", e);
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openWarning(getSite().getShell(), Messages.Warning, e.getMessage());
			logger.error("load config file error", e);
		}
	}

	public void setFocus() {
	}

	public ScheduledExecutorManager getScheduledExecutorManager() {
		MainTabItemControl currentControl = getCurrentControl();
		if (currentControl == null) {
			return null;
		}
		return currentControl.getScheduledExecutorManager();
	}

	public void save(File file) {
		MainTabItemControl currentControl = getCurrentControl();
		if (currentControl == null) {
			return;
		}

		DataModel dataModel = currentControl.getDataModel();
		// Writes the selected tab's model only; nothing happens when no tab is selected.
		Saver.save(file, dataModel);
	}

	public boolean startAutoScheduleTask() {
		MainTabItemControl currentControl = getCurrentControl();
		if (currentControl == null) {
			return false;
		}
		// Returns false when no tab is selected, otherwise the control's own result.
		return currentControl.startAutoScheduleTask();

	}

	public boolean stopAutoScheduleTask() {
		MainTabItemControl control = getCurrentControl();
		if (control != null) {
			return control.stopAutoScheduleTask();
		}
		return false;
	}

	public void registerBitTypeChange() {
		MainTabItemControl currentControl = getCurrentControl();
		if (currentControl == null) {
			return;
		}
		currentControl.registerBitTypeChange();
	}

	public DataModel getModel() {
		MainTabItemControl currentControl = getCurrentControl();
		if (currentControl == null) {
			return null;
		}
		return currentControl.getDataModel();
	}

	public HashMap<String, DataModel> getModelList() {
		HashMap<String, DataModel> modelList = new HashMap<String, DataModel>();
		DataModel model = null;
		// Only tabs that have a model appear in the map, keyed by the TabConstants keys.
		if ((model = mainTabItemControl.getDataModel()) != null) {
			modelList.put(TabConstants.KEY_MAIN, model);
		}
		if ((model = slaveTabItemControl.getDataModel()) != null) {
			modelList.put(TabConstants.KEY_SLAVE, model);
		}
		return modelList;
	}

	public File getConfigurationFile() {
		DataModel model = getModel();
		if (model != null) {
			// Returns the file the selected tab's model was loaded from, or null without a model.
			return model.getPath();
		}
		return null;
	}

	public DataFactory getDataFactory() {
		MainTabItemControl currentControl = getCurrentControl();
		if (currentControl == null) {
			return null;
		}
		return currentControl.getDataFactory();
	}

	@Override
	public void dispose() {
		// clear ScheduledExecutorManager such as stopping them
		for (ScheduledExecutorManager m : ScheduledExecutorManager.managers) {
			if (m == null) {
				continue;
			}
			m.stop();
		}
		clearForExit();

		DataFactory factory = null;
		if ((factory = mainTabItemControl.getDataFactory()) != null) {
			// Clears the running flag on each tab's DataFactory.
			factory.running = false;
		}

		if ((factory = slaveTabItemControl.getDataFactory()) != null) {
			factory.running = false;
		}

		// Closes the device in a background job, over USB or I2C depending on COMM's mode; errors
		// are printed and the job always reports OK.
		Job disposeJob = new Job("Dispose") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (COMM.INSTANCE.isUsb()) {
					try {
						COMM.INSTANCE.closeUsbDevice();
					} catch (NativeException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				} else {
					try {
						boolean closei2c = I2CDLL.INSTANCE.closeI2C();
						logger.info("closei2c==" + closei2c);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				return Status.OK_STATUS;
			}
		};
		// Marks the job as not started by the user, so no progress dialog is shown for it.
		disposeJob.setUser(false);
		disposeJob.schedule();
		super.dispose();
	}

	/**
	 * Clear for exit. In developer mode first try to clear the directory of each tab and force the tab's processes to
	 * stop if that fails; otherwise force the processes of both tabs to stop.
	 */
	public void clearForExit() {
		if (isDeveloper) {
			// first clear main
			boolean success = TccPathUtil.clear(true);
			if (!success) {
				forceStop(mainTabItemControl.getDataModel());
			}
			// then clear slave
			success = TccPathUtil.clear(false);
			if (!success) {
				forceStop(slaveTabItemControl.getDataModel());
			}
		} else {
			forceStop(mainTabItemControl.getDataModel());
			forceStop(slaveTabItemControl.getDataModel());
		}

	}

	public void forceStop(DataModel dataModel) {
		// A null model is ignored; the kill is logged before and after so a hang can be located.
		if (dataModel != null) {
			logger.info("Forced to stop process of tab: " + dataModel.getId() + " start..");
			dataModel.forceToKillProcesses();
			logger.info("Forced to stop process of tab: " + dataModel.getId() + " end");
		}
	}

	/**
	 * Clear for synchronize. First try to clear the directory of the current model; if that fails, force its
	 * processes to stop.
	 */
	public void clearForSynchronize() {
		DataModel model = getModel();
		if (model == null) {
			return;
		}
		// isMain() selects which tab's directory is cleared.
		boolean success = TccPathUtil.clear(model.isMain());
		if (success) {
			return;
		}
		forceStop(model);
	}

}
