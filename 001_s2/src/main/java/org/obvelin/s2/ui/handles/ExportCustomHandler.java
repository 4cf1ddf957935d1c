/*
 * Gathers every data model open in the workbench, asks for a customer description and a save path,
 * and exports them as a zip in a user-visible background job. Util.dialogOpenning and
 * Util.dialogClosed surround the file dialog, and dialogClosed runs whether or not a path was
 * chosen.
 */
package org.obvelin.s2.ui.handles;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.handlers.HandlerUtil;
import org.obvelin.s2.export.CustomVersionExporter;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.model.DataModel;
import org.obvelin.s2.ui.dialog.AddCustomerDescriptionDialog;
import org.obvelin.s2.util.Util;

/**
 * Export Custom Version step:<br>
 * 1. get data model list from current workbench <br>
 * 2. open customer info dialog<br>
 * 3. open file dialog<br>
 * 4. create zip file
 * 
 */
public class ExportCustomHandler extends S2AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {

		HashMap<String, DataModel> dataModelList = getDataModelList();

		// An empty or null model list stops here with a warning, before any dialog opens.
		if (dataModelList == null || dataModelList.size() <= 0) {
			MessageDialog.openWarning(HandlerUtil.getActiveShell(event), Messages.ExportCustomHandler_exportWarning, 
					Messages.ExportCustomHandler_nothingExported);
			return null;
		}

		// get data
		AddCustomerDescriptionDialog infoDialog = new AddCustomerDescriptionDialog(HandlerUtil.getActiveShell(event));

		// If the description dialog is cancelled, the description stays null and the export still
		// goes on.
		String decription = null;
		if (infoDialog.open() == Window.OK) {
			decription = infoDialog.getDescription();
		}

		// file dialog
		FileDialog fileDialog = new FileDialog(HandlerUtil.getActiveWorkbenchWindow(event).getShell(), SWT.SAVE);
		fileDialog.setFileName("HiChannel_Custom_Release.zip");
		fileDialog.setFilterExtensions(new String[] { "*.zip" });
		Util.dialogOpenning();
		String result = null;
		try {
			// errors from the dialog are ignored, nothing is exported then
			result = fileDialog.open();
		} catch (Exception e) {
		}
		
		if (result != null) {

			// generate file
			CustomVersionExporter exporter = new CustomVersionExporter(dataModelList, new File(result), decription);
			// export only builds the job; setUser marks it as a user job and schedule starts it in
			// the background.
			Job job = exporter.export();
			job.setUser(true);
			job.schedule();
		}
		Util.dialogClosed();
		return null;
	}

}
