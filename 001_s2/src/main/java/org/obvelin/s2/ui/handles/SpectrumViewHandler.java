/*
 * Opens a spectrum window over the data factory held by the main view, or shows a warning when
 * that view has no factory yet.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.advance.SpectrumView;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.ui.views.S2MainViewPart;

public class SpectrumViewHandler extends S2AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IViewPart findView = window.getActivePage().findView(
				S2MainViewPart.class.getName());
		// Nothing happens when the main view is not open on the active page.
		if (findView instanceof S2MainViewPart) {
			DataFactory dataFactory = ((S2MainViewPart) findView)
					.getDataFactory();
			// The spectrum window is built around this factory, so a null factory ends the command
			// after the warning.
			if (dataFactory == null) {
				MessageDialog.openWarning(
						Display.getDefault().getActiveShell(),
						Messages.Warning, Messages.CNMonitorHandler_noDataFactory);
				return null;
			}
			SpectrumView view = new SpectrumView(Display.getDefault()
					.getActiveShell(), dataFactory);
			view.open();
		}
		return null;
	}
}
