package com.dallerio.controlapplet.event;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrollfluid.JRCDevInfoStr;

/**
 * Listener related to network data
 */

public interface NetworkListener
{
  /**
   * Notifies listeners of an existing unit
   *
   * @param rollCallElement  Reference to <code>RollCallElement</code>
   * @param devInfoStr
   * @param softwareVersion
   */
  public void unitUpdated(RollCallElement rollCallElement, JRCDevInfoStr devInfoStr, String softwareVersion);

  /**
   * Notifies listeners that a unit has gone offline
   *
   * @param rollCallElement  Reference to <code>RollCallElement</code>
   * @param devInfoStr
   * @param softwareVersion
   */
  public void unitDisappeared(RollCallElement rollCallElement, JRCDevInfoStr devInfoStr, String softwareVersion);

  /**
   * Notifies listeners that an IP session has been terminated, and also of the reason for termination.
   *
   * @param rollCallElement	The <code>RollCallElement</code> representing the unit that the session was associated with
   * @param reason			Reason for termination as defined by Rollcall cocde
   */
  public void sessionTerminated(RollCallElement rollCallElement, short reason);
}
