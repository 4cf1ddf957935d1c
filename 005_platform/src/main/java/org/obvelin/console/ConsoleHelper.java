package org.obvelin.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

/**
 * Adds consoles to the Console view and brings them to the front; callable from any thread.
 */
public class ConsoleHelper {

	public static void addAndShowConsole(IConsole console) {
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		display(console);
	}

	public static void display(IConsole console) {
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
	}
}
