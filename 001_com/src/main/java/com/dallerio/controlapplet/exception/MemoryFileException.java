package com.dallerio.controlapplet.exception;

/**
 *
 * Exception for when problems occur with reading or writing a unit's memory files
 *
 */
public class MemoryFileException extends Exception
{
	public MemoryFileException(String message)
	{
		super(message);
	}
}
