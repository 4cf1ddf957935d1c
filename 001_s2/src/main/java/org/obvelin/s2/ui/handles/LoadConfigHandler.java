package org.obvelin.s2.ui.handles;

import java.io.File;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.obvelin.s2.model.AdvanceSettings;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.ui.views.S2MainViewPart;
import org.obvelin.s2.util.Util;

/**
 * Reload a new data configuration file.<br> The old configuration and data
 * model will be stopped and removed.<br>
 * 
 */
public class LoadConfigHandler extends S2AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {

		// Ask for the configuration file to load.
		FileDialog dialog = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
		Util.dialogOpenning();
		String result = null;
		try {
			result = dialog.open();
		} catch (Exception e) {
		}
		
		if (result == null) {
			Util.dialogClosed();
			return null;
		}

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IViewPart view = window.getActivePage().findView(S2MainViewPart.class.getName());
		if (view instanceof S2MainViewPart) {
			
			// The data model is not ready
			DataModel currentDataModel = getCurrentDataModel();
			if (currentDataModel == null) {
				((S2MainViewPart) view).reload(new File(result));
				Util.dialogClosed();
				return null;
			}

			AdvanceSettings advanceSettings = currentDataModel.getAdvanceSettings();
			boolean ok = true;
			
			// Stop thread
			if (advanceSettings.isAutoUpdate()) {
				advanceSettings.setAutoUpdate(false);
				// stop data factory
				
				ok = stopAutoScheduleTask();
				if (!ok) {
					ok = false;
					advanceSettings.setAutoUpdate(true);
				} else {
					currentDataModel.forceToKillProcesses();
				}
			} 
			
			// clear all tab, and reload new configuration
			if (ok) {
				
				S2MainViewPart s2MainViewPart = (S2MainViewPart) view;
				s2MainViewPart.clearForSynchronize();
				s2MainViewPart.reload(new File(result));
			} else {
				// auto update could not be stopped, reload without clearing
				((S2MainViewPart) view).reload(new File(result));
			}
		}
		Util.dialogClosed();
		return null;
	}

}
