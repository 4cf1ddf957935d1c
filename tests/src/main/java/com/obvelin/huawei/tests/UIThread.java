package com.obvelin.huawei.tests;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;

/**
 * Runs test code on the UI thread and hands its result, or what it threw, back to the test's thread.
 */
public class UIThread {

	public static <T> T call(final Callable<T> callable) throws Exception {
		final Object[] result = new Object[1];
		final Throwable[] thrown = new Throwable[1];
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					result[0] = callable.call();
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		});
		if (thrown[0] instanceof Exception) {
			throw (Exception) thrown[0];
		}
		if (thrown[0] != null) {
			throw (Error) thrown[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}
}
