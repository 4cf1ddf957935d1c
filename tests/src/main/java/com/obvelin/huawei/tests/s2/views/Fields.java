package com.obvelin.huawei.tests.s2.views;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Reaches the views' private widgets and methods, and the JFreeChart/draw2d objects that the s2 bundle embeds and
 * does not export, by reflection.
 */
class Fields {

	static Object get(Object target, String name) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Calls the method of that name and number of arguments, public or declared by the target's class. */
	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(target, args);
				}
			}
		}
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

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
		collect(shell, sb);
		return sb.toString();
	}

	private static void collect(org.eclipse.swt.widgets.Control control, StringBuilder sb) {
		if (control instanceof Label) {
			sb.append(((Label) control).getText()).append('\n');
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				collect(child, sb);
			}
		}
	}
}
