/*
 * Stand-in for JNative (org.xvolks.jnative) over JNA: only the members HiChannel calls.
 */
package org.xvolks.jnative.exceptions;

/**
 * A native call could not be made (library or function not found, bad memory access).
 */
public class NativeException extends Exception {
	private static final long serialVersionUID = 1L;

	public NativeException(String message) {
		super(message);
	}
}
