/*
 * Checked exception that carries an optional message and cause, adding no state or behavior beyond
 * Exception.
 */
package com.obvelin.huawei.ddrtraining.comm;

public class UnMatchException extends Exception {
	public UnMatchException() {
	}

	public UnMatchException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnMatchException(String message) {
		super(message);
	}

	public UnMatchException(Throwable cause) {
		super(cause);
	}

}
