package com.dallerio.controlapplet.exception;

/**
 *
 * Exception for when problems occur with decompressing compressed files
 *
 */
public class DecompressException extends Exception
{
	public DecompressException(String message)
	{
		super(message);
	}
}
