package com.cydavik.ccnoc.common.java;

/**
 * Checked exception for a failure of the persistence layer: the broker, the database or the
 * store queue.
 */
public class PersistenceException extends Exception
{
	/**
	 * Constructs the exception with a message.
	 *
	 * @param message What failed.
	 */
	public PersistenceException(String message)
	{
		super(message);
	}

	/**
	 * Constructs the exception with a message and the failure that caused it.
	 *
	 * @param message What failed.
	 * @param cause The underlying failure.
	 */
	public PersistenceException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
