/*
 * Stops periodic auto-update for the model shown in the main S2 view. When auto-update is on, the
 * scheduled task is stopped through the base class, and the setting is cleared only after that
 * succeeds. Then this command's toggle state and the auto-update command's are flipped, and the
 * model's processes are killed. A failed stop changes nothing and shows a warning.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;

public class StopAutoUpdateHandler extends S2AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		DataModel dataModel = this.getCurrentDataModel();
		if (dataModel == null) {
			System.err.println("Data Model is null");
			return null;
		}
		AdvanceSettings settings = dataModel.getAdvanceSettings();
		boolean autoUpdate = settings.isAutoUpdate();
		if (autoUpdate) {
			if (this.stopAutoScheduleTask()) {
				settings.setAutoUpdate(false);
				this.updateToogleState(event.getCommand(),
						DefineCommands.AUTO_UPDATE);
				dataModel.forceToKillProcesses();
			} else {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(),
						Messages.Warning, Messages.FailedStopAutoUpdate);
			}
		} else {
			// Auto-update was already off, so only toggle states are flipped, with the
			// stop-auto-update command named as the opposite one.
			this.updateToogleState(event.getCommand(),
					DefineCommands.STOP_AUTO_UPDATE);
		}

		return null;
	}
}
