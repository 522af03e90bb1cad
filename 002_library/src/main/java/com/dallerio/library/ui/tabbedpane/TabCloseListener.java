/*
 * Lets a caller veto closing a tab, and tells it once the tab is removed.
 */
package com.dallerio.library.ui.tabbedpane;

import java.awt.Component;

import javax.swing.JTabbedPane;

public interface TabCloseListener {

  public boolean vetoTabClose(JTabbedPane tabbedPane, Component component);
  public void tabClosed(JTabbedPane tabbedPane, Component component);

}
