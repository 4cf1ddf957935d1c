/*
 * Checked exception with the four usual constructors, so a missing reply can be reported with or
 * without a message and an underlying cause.
 */
package org.obvelin.exceptions;

/**
 * The board sent nothing back.
 */
public class RemoteNoResponseException extends Exception {
	private static final long serialVersionUID = 1L;

	public RemoteNoResponseException() {
		super();
	}

	public RemoteNoResponseException(String message, Throwable cause) {
		super(message, cause);
	}

	public RemoteNoResponseException(String message) {
		super(message);
	}

	public RemoteNoResponseException(Throwable cause) {
		super(cause);
	}
}
