/*
 * Checked exception with the four standard Exception constructors, each passing its message and
 * cause straight to the superclass, so callers must catch or declare it.
 */
package org.obvelin.s2.model.exceptions;

public class ApplicationNotExistException extends Exception {
	/**
	 * Fixed value keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 2710557049406743586L;

	public ApplicationNotExistException() {
		super();
	}

	public ApplicationNotExistException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApplicationNotExistException(String message) {
		super(message);
	}

	public ApplicationNotExistException(Throwable cause) {
		super(cause);
	}
}
