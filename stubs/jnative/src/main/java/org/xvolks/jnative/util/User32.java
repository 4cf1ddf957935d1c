/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative.util;

/**
 * Windows' user32 functions. There are no Windows windows here.
 */
public class User32 {

	/** @return 0: no window is ever found */
	public static int FindWindow(String className, String windowName) {
		// This stub always returns 0 whatever the names, whereas Windows' FindWindow returns the
		// handle of a matching window.
		return 0;
	}
}
