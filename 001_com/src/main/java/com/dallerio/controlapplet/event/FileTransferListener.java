package com.dallerio.controlapplet.event;

/**
 *
 * Listener for file I/O
 *
 */
public interface FileTransferListener
{
	/**
	 * Notifies listener that a new file is being read, and at what block.
	 *
	 * @param block		The block number
	 */
	public void startRead(int block);

	/**
	 * Notifes listener that a specified number of bytes has been processed
	 *
	 * @param bytes		Number of bytes processed
	 */
	public void bytesProcessed(int bytes);

	/**
	 * Notifies listener that a new file is being written, and at what block.
	 *
	 * @param blocks	Total number of bytes present in this this file
	 */
	public void startWrite(int blocks);
}
