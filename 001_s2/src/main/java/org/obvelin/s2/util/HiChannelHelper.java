package org.obvelin.s2.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.ide.Messages;

/**
 * UI helpers that may be called from any thread.
 */
public class HiChannelHelper {

	/**
	 * Shows a warning dialog over the active shell, on the UI thread.
	 */
	public static void displayWarningMessageDialog(final String message) {
		final Display display = Display.getDefault();
		// syncExec runs the dialog at once when called on the UI thread
		display.syncExec(new Runnable() {
			public void run() {
				// The calling thread waits in syncExec until the dialog is closed; getActiveShell
				// returns null when no shell is active.
				MessageDialog.openWarning(display.getActiveShell(), Messages.Warning, message);
			}
		});
	}
}
