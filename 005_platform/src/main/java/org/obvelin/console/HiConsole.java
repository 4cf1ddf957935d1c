package org.obvelin.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * A message console with three streams: the default one (what the board sends), an info one (blue) and a warning
 * one (red). It may be created off the UI thread; the colours are then set on it.
 */
public class HiConsole extends MessageConsole {
	private final MessageConsoleStream defaultStream;
	private final MessageConsoleStream infoStream;
	private final MessageConsoleStream warningStream;

	public HiConsole(String name, ImageDescriptor imageDescriptor) {
		super(name, imageDescriptor);
		defaultStream = newMessageStream();
		infoStream = newMessageStream();
		warningStream = newMessageStream();
		final Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				infoStream.setColor(display.getSystemColor(SWT.COLOR_DARK_BLUE));
				warningStream.setColor(display.getSystemColor(SWT.COLOR_RED));
			}
		});
	}

	public MessageConsoleStream getDefaultStream() {
		return defaultStream;
	}

	public MessageConsoleStream getInfoStream() {
		return infoStream;
	}

	public MessageConsoleStream getWarningStream() {
		return warningStream;
	}
}
