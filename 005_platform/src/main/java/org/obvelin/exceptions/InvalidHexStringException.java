package org.obvelin.exceptions;

/**
 * A text that should be a hexadecimal number is not one.
 */
public class InvalidHexStringException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidHexStringException(String message) {
		super(message);
	}
}
