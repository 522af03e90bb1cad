package com.dallerio.controlapplet.event;

/**
 * Listens for formatted log messages to display in the GUI
 */
public interface NetworkLogListener
{
  /**
   * Receives a message passed to the log
   *
   * @param message String containing formatted log message
   */
  public void messageReceived(String message);
}
