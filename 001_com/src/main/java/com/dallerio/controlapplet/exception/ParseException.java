package com.dallerio.controlapplet.exception;

/**
 *
 * Exception for when problems occur with parsing template and data files
 *
 */
public class ParseException extends Exception
{
	public ParseException(String message)
	{
		super(message);
	}
}
