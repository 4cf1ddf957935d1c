package org.obvelin.s2.ui.handles;

import java.util.HashMap;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.RegistryToggleState;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.ScheduledExecutorManager;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.ui.views.S2MainViewPart;

/**
 * Base for the command handlers; each helper looks up S2MainViewPart in the active page and
 * returns null or false, or does nothing, when that view is not open.
 */
public abstract class S2AbstractHandler extends AbstractHandler {

	/**
	 * Return the data model
	 * 
	 * @return DataModel, if current model is not selected, then return null
	 */
	protected DataModel getCurrentDataModel() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		// The view is found by an id equal to the fully qualified class name, so it must be
		// registered under that id.
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (findView instanceof S2MainViewPart) {
			return ((S2MainViewPart) findView).getModel();
		}
		return null;
	}

	/**
	 * 
	 * @return get the hashMap of the DataModels, if null, return null
	 */
	@SuppressWarnings("unchecked")
	protected HashMap<String, DataModel> getDataModelList() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (findView instanceof S2MainViewPart) {
			return ((S2MainViewPart) findView).getModelList();
		}
		return null;
	}

	/**
	 * Update registers' bit type, from bitRegister to wordRegister and vice
	 * versa
	 */
	protected void updateRegisterBitType() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (findView instanceof S2MainViewPart) {
			((S2MainViewPart) findView).registerBitTypeChange();
		}
	}

	/**
	 * Get the {@link ScheduledExecutorManager}
	 * 
	 * @return ScheduledExecutorManager, if none, return null
	 */
	protected ScheduledExecutorManager getCurrentScheduledExecutorManager() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (findView instanceof S2MainViewPart) {
			return ((S2MainViewPart) findView).getScheduledExecutorManager();
		}
		return null;
	}

	/**
	 * start auto update
	 * 
	 * @return true if and only if the task started
	 */
	protected boolean startAutoScheduleTask() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (findView instanceof S2MainViewPart) {
			return ((S2MainViewPart) findView).startAutoScheduleTask();
		}
		return false;
	}

	/**
	 * stop auto update
	 * 
	 * @return true if and only if the task stopped
	 */
	protected boolean stopAutoScheduleTask() {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (findView instanceof S2MainViewPart) {
			return ((S2MainViewPart) findView).stopAutoScheduleTask();
		}
		return false;
	}

	/**
	 * Toggle the command's state and the oppositeCommandId state
	 * 
	 * @param oppositeCommandId
	 *            : the opposite state command id
	 */
	protected void updateToogleState(Command command, String oppositeCommandId) {
		// Toggle only when the command carries a toggle state
		boolean toggleState = command
				.getState(RegistryToggleState.STATE_ID) != null;
		// Commands without a registry toggle state are left untouched; otherwise both commands are
		// flipped together so the pair stays opposite.
		if (toggleState) {
			try {
				// This command is flipped first; if that throws, the opposite command keeps its
				// old state.
				HandlerUtil.toggleCommandState(command);
				HandlerUtil.toggleCommandState(DefineCommands.map
						.get(oppositeCommandId));
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Restart the s2 service
	 * 
	 * @param event
	 */
	protected void RestartService(ExecutionEvent event) {
		// Acts only when the main view is open, a data model exists and auto update is on;
		// otherwise it does nothing.
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart part = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (part instanceof S2MainViewPart) {
			DataModel dataModel = getCurrentDataModel();
			if (dataModel == null) {
				return;
			}

			AdvanceSettings settings = dataModel.getAdvanceSettings();
			boolean autoUpdate = settings.isAutoUpdate();

			// Restart means stop, kill processes, start; processes are killed only after a
			// successful stop, but start is attempted either way.
			if (autoUpdate) {
				// close current connection
				if (stopAutoScheduleTask()) {
					dataModel.forceToKillProcesses();
				} else {
					System.err
							.println("Warning:[stop auto-update failed when change the connection mode]");
				}
				// open the new connection
				startAutoScheduleTask();
			}
		}
	}
}
