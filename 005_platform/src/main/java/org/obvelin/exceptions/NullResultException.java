package org.obvelin.exceptions;

/**
 * A board's reply holds no usable result.
 */
public class NullResultException extends Exception {
	private static final long serialVersionUID = 1L;

	public NullResultException(String message) {
		super(message);
	}
}
