package com.dallerio.controlapplet.exception;

/**
 *
 * Exception for when problems occur with processing save set files
 *
 */
public class SavesetException extends Exception
{
	private String message;
	private int errorCount;

	/**
	 * The message is kept in this class rather than passed to the superclass. getMessage and
	 * toString therefore both return it with no class name prefix.
	 */
	public SavesetException(String message, int errorCount)
	{
		this.message = message;
		this.errorCount = errorCount;
	}

	/**
	 * Returns exception message
	 *
	 * @return	String containing Exception message
	 */
	public String toString()
	{
		return getMessage();
	}

	/**
	 * Returns exception message
	 *
	 * @return	String containing Exception message
	 */
	@Override
	public String getMessage()
	{
		return this.message;
	}

	/**
	 * Returns number of errors
	 *
	 * @return 	Error count
	 */
	public int getErrorCount()
	{
		return this.errorCount;
	}
}
