package org.obvelin.s2.model.exceptions;

/**
 * Thrown when a line of a register configuration file (or of a register
 * value file) cannot be read; the message says which line and why.
 */
public class InvalidLineException extends Exception {
	private static final long serialVersionUID = -3418529077361802143L;

	public InvalidLineException(String message) {
		super(message);
	}
}
