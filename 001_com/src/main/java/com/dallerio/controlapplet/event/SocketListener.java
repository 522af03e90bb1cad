package com.dallerio.controlapplet.event;

/**
 * Listens for receipt of data from a socket input stream
 */
public interface SocketListener
{
	/**
	 * Notifies listeners of receipt of input data
	 *
	 * @param dataObject		Input data as an opaque object.
	 */
	public void objectReceived(Object dataObject);
}
