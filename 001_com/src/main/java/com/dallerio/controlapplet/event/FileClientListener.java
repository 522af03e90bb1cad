package com.dallerio.controlapplet.event;

/**
 *         Listener for when a file connection has been opened to a RollCall unit.
 *
 */
public interface FileClientListener
{
	/**
	 *    Notifies listeners of how long the file is
	 *
	 * @param length		The length of the file being transferred
	 */
	public void fileOpened(int length);

	/**
	 * Notifes listeners of how many blocks of the file has already transferred
	 *
	 * @param blockNumber 	the block number to send
	 */
	public void blockProcessed(int blockNumber);

	/**
	 *    Notifies listeners that the connection has been terminated
	 */
	public void fileConnectionTerminated();
}
