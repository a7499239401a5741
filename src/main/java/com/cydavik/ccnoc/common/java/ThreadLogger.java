package com.cydavik.ccnoc.common.java;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logger whose messages carry the name of the thread that logs them, so that lines of a
 * background thread can be told from its callers'. Hands on to commons-logging.
 */
public class ThreadLogger
{
	private final Log _log;

	private ThreadLogger(Log log)
	{
		_log = log;
	}

	/**
	 * Returns the logger of a class.
	 *
	 * @param clazz Class whose name is the logging category.
	 *
	 * @return Logger.
	 */
	public static ThreadLogger getLogger(Class<?> clazz)
	{
		return new ThreadLogger(LogFactory.getLog(clazz));
	}

	private static String withThread(String message)
	{
		return "[" + Thread.currentThread().getName() + "] " + message;
	}

	/**
	 * Returns whether debug messages are written.
	 *
	 * @return <code>true</code> when debug is enabled.
	 */
	public boolean isDebugEnabled()
	{
		return _log.isDebugEnabled();
	}

	/**
	 * Logs a debug message.
	 *
	 * @param message Message.
	 */
	public void debug(String message)
	{
		_log.debug(withThread(message));
	}

	/**
	 * Logs an informational message.
	 *
	 * @param message Message.
	 */
	public void info(String message)
	{
		_log.info(withThread(message));
	}

	/**
	 * Logs a warning.
	 *
	 * @param message Message.
	 */
	public void warn(String message)
	{
		_log.warn(withThread(message));
	}

	/**
	 * Logs a warning with its cause.
	 *
	 * @param message Message.
	 * @param t Cause.
	 */
	public void warn(String message, Throwable t)
	{
		_log.warn(withThread(message), t);
	}

	/**
	 * Logs an error with its cause.
	 *
	 * @param message Message.
	 * @param t Cause.
	 */
	public void error(String message, Throwable t)
	{
		_log.error(withThread(message), t);
	}
}
