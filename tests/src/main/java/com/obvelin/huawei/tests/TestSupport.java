package com.obvelin.huawei.tests;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * What the tests share: the (possibly non-public) fields and methods of the code under test, reached by reflection;
 * the widgets under a control; and waiting for a condition checked on the UI thread.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** The field of that name, declared by the target's class or a superclass; a Class target reads a static field. */
	@SuppressWarnings("unchecked")
	public static <T> T get(Object target, String name) throws Exception {
		return (T) field(target, name).get(target instanceof Class ? null : target);
	}

	/** Sets the field of that name, declared by the target's class or a superclass (a Class target: a static field). */
	public static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Calls the method of that name and number of arguments, declared by the target's class or a superclass, else
	 * public; what the method throws is thrown as it is (on the calling thread).
	 */
	public static Object call(Object target, String name, Object... args) throws Exception {
		try {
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
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw e;
		}
		throw new NoSuchMethodException(name);
	}

	/** The root and the controls under it that are of that type, depth first (UI thread). */
	public static <T> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Waits (off the UI thread) until the condition, checked on the UI thread every 50 ms, holds. */
	public static void until(String what, Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!Boolean.TRUE.equals(UIThread.call(condition))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
