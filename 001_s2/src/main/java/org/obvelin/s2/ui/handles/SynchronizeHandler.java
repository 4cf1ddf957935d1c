/*
 * Reloads the main S2 view from the configuration file it already holds. If auto-update is
 * running, it is stopped first: the setting is cleared, the auto-update command's toggle state is
 * flipped and the model's processes are killed. The view's state is cleared before the reload only
 * when that stop succeeded or was not needed. If the stop fails, the file is still reloaded but
 * without clearing.
 */
package org.obvelin.s2.ui.handles;

import java.io.File;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;
import org.obvelin.s2.ui.views.S2MainViewPart;

public class SynchronizeHandler extends S2AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		if (findView instanceof S2MainViewPart) {
			DataModel model = getCurrentDataModel();
			// No model in the view means there is nothing to synchronize, so a warning is shown
			// and the view is left as is.
			if (model == null) {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(),
						Messages.Warning, Messages.FailedToSynchronize);
				return null;
			}
			AdvanceSettings settings = model.getAdvanceSettings();
			boolean autoUpdate = settings.isAutoUpdate();
			// Starts true, so with auto-update off the clear-and-reload branch is taken.
			boolean stopSuccess = true;
			if (autoUpdate) {
				if (this.stopAutoScheduleTask()) {
					settings.setAutoUpdate(false);
					this.updateToogleState(event.getCommand(),
							DefineCommands.AUTO_UPDATE);
					model.forceToKillProcesses();
				} else {
					stopSuccess = false;
				}
			}
			if (stopSuccess) {
				// clear state only when stopping work is done.
				((S2MainViewPart) findView).clearForSynchronize();
				File configurationFile = ((S2MainViewPart) findView)
						.getConfigurationFile();
				((S2MainViewPart) findView).reload(configurationFile);
			} else {
				File configurationFile = ((S2MainViewPart) findView)
						.getConfigurationFile();
				((S2MainViewPart) findView).reload(configurationFile);
			}
		}
		return null;
	}
}
