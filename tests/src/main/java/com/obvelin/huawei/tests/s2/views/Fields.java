package com.obvelin.huawei.tests.s2.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import com.obvelin.huawei.tests.TestSupport;

/**
 * What the view tests do with the views' widgets (UI thread); their private members, and the JFreeChart/draw2d
 * objects that the s2 bundle embeds and does not export, are reached through TestSupport.
 */
class Fields {

	/** Clicks a button (or check box, which it first flips) as SWT does. */
	static void click(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The open shell with this title, or null. */
	static Shell shell(String title) {
		for (Shell shell : Display.getDefault().getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
				return shell;
			}
		}
		return null;
	}

	/** The texts of the shell's labels, joined. */
	static String labels(Shell shell) {
		StringBuilder sb = new StringBuilder();
		for (Label label : TestSupport.find(shell, Label.class)) {
			sb.append(label.getText()).append('\n');
		}
		return sb.toString();
	}
}
