package com.dallerio.controlapplet.exception;

/**
 *
 * Exception for when problems occur with transferring files to or from a unit
 *
 */
public class FileTransferException extends Exception
{
	public FileTransferException(String message)
	{
		super(message);
	}
}
