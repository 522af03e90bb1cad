package com.dallerio.controlapplet.event;

import com.dallerio.controlapplet.rollcall.menu.MenuEntry;

/**
 * Listener used for RollCall network control menu functionality
 */
public interface MenuClientListener
{
  /**
   * Notifies listeners of receipt of menu data
   *
   * @param menuEntry <code>MenuEntry</code> object representing menu
   */
  public void menuReceived(MenuEntry menuEntry);
}
