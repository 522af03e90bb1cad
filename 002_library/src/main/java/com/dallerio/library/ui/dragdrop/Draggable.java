package com.dallerio.library.ui.dragdrop;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.ImageIcon;

/**
 * Implementations must be Components, because DnDGlassPane silently ignores any other
 * implementation. When getDragIcon returns null, no icon is painted. canImport is asked on every
 * drag event over the component, while importData is called once, on release.
 */
public interface Draggable {
  /**
   * Retrieve the icon displayed while this component's data is dragged.
   *
   * @return the drag icon for the data
   */
  public ImageIcon getDragIcon();

  /**
   * Retrieve the data that the component exports.
   *
   * @return the data to export
   */
  public Transferable getTransferable();

  /**
   * Allows the component to signal whether or not it supports exporting of
   * data.
   *
   * @return <code>true</code> if it supports export; <code>false</code>
   *         otherwise
   */
  public boolean canExport();

  /**
   * Allows components to signal that it can accept import of the given draggable data.
   *
   * @param transferable the data
   * @param location the location of the mouse
   * @return <code>true</code> if it supports import; <code>false</code> otherwise
   */
  public boolean canImport(Transferable transferable, Point location);

  /**
   * Add the indicated data to this component.
   *
   * @param transferable the data to import
   * @param location the location where the mouse event occurred
   * @return whether the data was imported
   */
  public boolean importData(Transferable transferable, Point location);

  /**
   * A notification that the component has started a drag.
   */
  public void notifyDragStarted();

  /**
   * A notification that the component has stopped the drag.
   */
  public void notifyDragStopped();
}
