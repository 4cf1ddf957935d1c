package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.obvelin.s2.advance.CnMonitor;
import org.obvelin.s2.advance.DataFactory;
import org.obvelin.s2.ide.Messages;
import org.obvelin.s2.ui.views.S2MainViewPart;

/**
 * Show CN Monitor UI.<br> The dataFactory is taken from the main view; if
 * there is none, a warning is shown instead.
 * 
 */
public class CNMonitorHandler extends S2AbstractHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {

		DataFactory dataFactory = null;
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IViewPart view = window.getActivePage().findView(S2MainViewPart.class.getName());
		if (view instanceof S2MainViewPart) {
			dataFactory = ((S2MainViewPart) view).getDataFactory();
			// if no dataFactory found in the view, then maybe waiting or stoped.
			if (dataFactory == null) {
				MessageDialog.openWarning(Display.getDefault().getActiveShell(), Messages.Warning,
						Messages.CNMonitorHandler_noDataFactory);
				return null;
			}
			CnMonitor cnMonitor = new CnMonitor(Display.getDefault().getActiveShell(), dataFactory);

			cnMonitor.open();
		}
		return null;
	}

}
