package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.runtime.commands.DefineCommands;

/**
 * Call global function to start or stop auto update.<br>
 * Toggle state 
 *
 */
public class AutoUpdateHandler extends S2AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		// Without an open data model there is nothing to toggle, so the command does nothing.
		DataModel dataModel = getCurrentDataModel();
		if(dataModel == null){
			return null;
		}
		AdvanceSettings advanceSettings = dataModel.getAdvanceSettings();
		
		boolean isAutoUpdated = advanceSettings.isAutoUpdate();
		
		// if current is not updated
		if(!isAutoUpdated){
			
			// The flag is set before the task is started and reset below if the start fails.
			advanceSettings.setAutoUpdate(true);	 
			
			boolean ok = startAutoScheduleTask();
			if(ok){
				// if start OK, then update state
				updateToogleState(event.getCommand(), DefineCommands.STOP_AUTO_UPDATE);
			}else{
				// Undo the flag set above, so a failed start leaves the settings as they were
				// before the command.
				advanceSettings.setAutoUpdate(false);
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning, Messages.FailedStartAutoUpdate);
			}
		}
		else{
			// switch the toggle back to the auto update command
			updateToogleState(event.getCommand(), DefineCommands.AUTO_UPDATE);
		}
		return null;
	}

	
	
}
