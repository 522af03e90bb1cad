package com.dallerio.library.ui.tabbedpane;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * A tabbed pane whose tabs the user reorders by dragging a tab onto another: on release the
 * dragged tab is moved to that tab's place and selected. The move removes and inserts the tab, so
 * container listeners see it as one removal and one addition.
 */
public class DnDTabbedPane extends ExtendedTabbedPane {

  private int dragIndex = -1;

  public DnDTabbedPane() {
      MouseAdapter dragHandler = new MouseAdapter() {
          @Override
          public void mousePressed(MouseEvent e) {
              dragIndex = indexAtLocation(e.getX(), e.getY());
          }

          @Override
          public void mouseDragged(MouseEvent e) {
              if (dragIndex != -1) {
                  setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
              }
          }

          @Override
          public void mouseReleased(MouseEvent e) {
              // A release off the tabs, or on the dragged tab itself, leaves the order as it is.
              int dropIndex = indexAtLocation(e.getX(), e.getY());
              if (dragIndex != -1 && dropIndex != -1 && dropIndex != dragIndex) {
                  moveTab(dragIndex, dropIndex);
              }
              dragIndex = -1;
              setCursor(Cursor.getDefaultCursor());
          }
      };
      addMouseListener(dragHandler);
      addMouseMotionListener(dragHandler);
  }

  private void moveTab(int from, int to) {
      Component component = getComponentAt(from);
      String title = getTitleAt(from);
      Icon icon = getIconAt(from);
      String tip = getToolTipTextAt(from);
      removeTabAt(from);
      insertTab(title, icon, component, tip, to);
      setSelectedIndex(to);
  }
}
