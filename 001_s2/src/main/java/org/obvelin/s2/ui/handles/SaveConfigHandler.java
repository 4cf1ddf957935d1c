/*
 * Asks the user for a file through a save dialog and, if one is chosen, has the main view write
 * its configuration to that file. Util.dialogOpenning is called before the dialog, and
 * Util.dialogClosed is called before each return that follows it.
 */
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
import org.obvelin.s2.ui.views.S2MainViewPart;
import org.obvelin.s2.util.Util;

public class SaveConfigHandler extends S2AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// pop up a saving dialog
		FileDialog fileDialog = new FileDialog(Display.getDefault()
				.getActiveShell(), SWT.SAVE);
		fileDialog.setFilterExtensions(new String[] { "*.conf", "*.*" });
		Util.dialogOpenning();
		String file = null;
		try {
			// An exception from open leaves file null, so it takes the cancel path below.
			file = fileDialog.open();
		} catch (Exception e) {
			// a failed dialog is treated like a cancelled one
		}

		if (file == null) {
			Util.dialogClosed();
			return null;
		}

		// get the main view
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());

		// If the main view is not open on the active page, findView returns null and nothing is
		// saved, with no message.
		if (findView instanceof S2MainViewPart) {
			((S2MainViewPart) findView).save(new File(file));
		}
		Util.dialogClosed();
		return null;
	}

}
