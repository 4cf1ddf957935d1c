/*
 * Opens a time-domain update window on the active shell; unlike the spectrum command, it needs no
 * main view or data factory.
 */
package org.obvelin.s2.ui.handles;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.widgets.Display;
import org.obvelin.s2.advance.TimeDomainViewUpdate;

public class TimeDomainViewHandler extends S2AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		TimeDomainViewUpdate view = new TimeDomainViewUpdate(Display
				.getDefault().getActiveShell());
		view.open();

		return null;
	}
}
