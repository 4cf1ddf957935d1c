/*
 * Keeps one shared HiTrainingConsole in a static field, creates it lazily through
 * createAndShowConsole, and reuses it until the console manager reports its removal. Both
 * getDefaultConsole and openConsole create the console when the cache is null. The listener that
 * each constructed factory registers clears the cache on removal, so the next call builds a fresh
 * console.
 */
package com.obvelin.huawei.ddrtraining.console;

import com.obvelin.huawei.ddrtraining.ui.IDEHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleListener;
import org.eclipse.ui.console.IConsoleManager;
import org.obvelin.console.ConsoleHelper;

public class HiTrainingConsoleFactory implements IConsoleFactory {

	/**
	 * Fetched once at class initialization, so ConsolePlugin must already be running when this
	 * class loads.
	 */
	private static IConsoleManager consoleManager = ConsolePlugin.getDefault()
			.getConsoleManager();
	private static HiTrainingConsole hiTrainingConsole = null;

	/**
	 * bringToTop only matters for an existing console, because a newly created one is always
	 * displayed.
	 */
	public static HiTrainingConsole getDefaultConsole(boolean bringToTop) {
		if (hiTrainingConsole != null) {
			if (bringToTop){
				displayConsole(hiTrainingConsole);
			}
			return hiTrainingConsole;
		}
		hiTrainingConsole = createAndShowConsole();
		return hiTrainingConsole;
	}

	public static HiTrainingConsole getDefaultConsole() {
		return getDefaultConsole(true);
	}

	public HiTrainingConsoleFactory() {
		// forget the cached console once it has been removed from the manager
		IConsoleListener l = new IConsoleListener() {
			public void consolesAdded(IConsole[] consoles) {
			}

			public void consolesRemoved(IConsole[] consoles) {
				for (int i = 0; i < consoles.length; i++)
					if (consoles[i] == hiTrainingConsole)
						hiTrainingConsole = null;
			}
		};
		consoleManager.addConsoleListener(l);
	}

	public static void displayConsole(final IConsole console) {
		// Unless isHiTrainingTool() is true this does nothing, though getDefaultConsole still
		// returns the console.
		if (!IDEHelper.isHiTrainingTool()) {
			return;
		}
		ConsoleHelper.display(console);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.console.IConsoleFactory#openConsole()
	 */
	public void openConsole() {
		if (hiTrainingConsole == null) {
			hiTrainingConsole = createAndShowConsole();
		} else {
			hiTrainingConsole.activate();
		}
	}

	/**
	 * Removes every HiTrainingConsole known to the manager, not only the cached one; when the
	 * factory's listener is registered, this also nulls the cache.
	 */
	public static void clearConsole() {
		IConsole[] consoles = consoleManager.getConsoles();
		List<IConsole> list = new ArrayList<IConsole>();
		if (consoles != null) {
			for (IConsole console : consoles) {
				if (console instanceof HiTrainingConsole) {
					list.add(console);
				}
			}
			consoleManager.removeConsoles(list.toArray(new IConsole[list
					.size()]));
			return;
		}
	}

	public static HiTrainingConsole createAndShowConsole() {
		HiTrainingConsole console = new HiTrainingConsole();
		ConsoleHelper.addAndShowConsole(console);
		// Calls ConsoleHelper.display directly, so this path skips the isHiTrainingTool check in
		// displayConsole.
		ConsoleHelper.display(console);
		return console;

	}
}
