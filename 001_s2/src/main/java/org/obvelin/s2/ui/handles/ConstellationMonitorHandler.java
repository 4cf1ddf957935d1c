/*
 * Command handler that builds a ConstellationView on the active shell and opens it.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.advance.ConstellationView;
import org.obvelin.s2.ide.Messages;

/**
 * Opens the constellation view; any failure is reported in a warning dialog.
 * 
 */
public class ConstellationMonitorHandler extends S2AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {

		ConstellationView cv = new ConstellationView(Display.getDefault().getActiveShell());
		// Throwable is caught, so even errors raised while opening are printed and shown as a
		// warning with the exception message appended, instead of propagating out of the command.
		try {
			cv.open();
		} catch (Throwable e) {
			e.printStackTrace();
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
					Messages.ConstellationMonitorHandler_execptionOccurs + e.getMessage());
		}

		// The handler gives the command framework no result.
		return null;
	}

}
