package com.dallerio.controlapplet.event;

/**
 *
 * Listener for when a save set command is complete
 *
 */
public interface SaveSetListener
{
	/**
	 * Notifies listeners that a save set command has been successfully executed
	 */
	public void commandProcessed();
}
