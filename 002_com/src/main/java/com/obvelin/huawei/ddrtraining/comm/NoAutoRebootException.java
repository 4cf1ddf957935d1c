package com.obvelin.huawei.ddrtraining.comm;

import org.obvelin.exceptions.RemoteNoResponseException;

/**
 * NoAutoRebootException
 */
public class NoAutoRebootException extends RemoteNoResponseException
{

	/**
	 * NoAutoRebootException
	 */
	public NoAutoRebootException()
	{

	}

	/**
	 * @param message
	 *            String
	 * @param cause
	 *            Throwable
	 */
	public NoAutoRebootException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * @param message
	 *            String
	 */
	public NoAutoRebootException(String message)
	{
		super(message);

	}

	/**
	 * @param cause
	 *            Throwable
	 */
	public NoAutoRebootException(Throwable cause)
	{
		super(cause);
	}

	private static final long serialVersionUID = 1L;

}
