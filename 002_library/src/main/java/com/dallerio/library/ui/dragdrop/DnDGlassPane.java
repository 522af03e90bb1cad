package com.dallerio.library.ui.dragdrop;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A transparent {@link JPanel glass pane} for components that participate in
 * drag-drop behaviour. The glass pane is used for the (optional) display of
 * the drag icon during the drag. It also keeps track of child components of
 * type {@link Draggable}. While dragging outside the drag source, mouse events
 * are dispatched directly to the child under the mouse if it
 * {@link Draggable#canImport(Transferable, Point) accepts import} of the item
 * currently being dragged.
 * <p>
 * A drag starts when the mouse is held down on a {@link Draggable} that
 * {@link Draggable#canExport() supports an export} for one second.
 */
public class DnDGlassPane extends JPanel implements MouseListener, MouseMotionListener {
  /**
   * Static and shared by every glass pane, so a drag started in one window can be dropped in
   * another. Null means no drag is in progress.
   */
  private static Draggable dragSource;
  /**
   * Every pane registers itself here when it is constructed. When this pane is hidden, the drag
   * and release handlers search the visible panes in this set for a target. The set holds the
   * panes weakly, so a closed window's pane and the window can still be collected.
   */
  private static Set<DnDGlassPane> glassPanes = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<DnDGlassPane, Boolean>()));

  private AlphaComposite           composite;
  private Point                    location            = new Point(0, 0);
  private Timer                    initiateDragTimer;
  private Vector<Draggable>        draggableComponents = new Vector<Draggable>();
  private boolean                  displayDragIcon     = false;

  public DnDGlassPane() {
    super();
    DnDGlassPane.glassPanes.add(this);
    setOpaque(false);
    composite  = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
  }

  @Override
  public void finalize() throws Throwable {
    super.finalize();
    DnDGlassPane.glassPanes.remove(this);
  }

  /**
   * Add a component that can be {@link Draggable}.
   *
   * @param draggable the component
   */
  public void addDraggableComponent(Draggable draggable) {
    if (draggable instanceof Component) {
      ((Component) draggable).addMouseListener(this);
      ((Component) draggable).addMouseMotionListener(this);
      draggableComponents.add(draggable);
    }
  }

  /**
   * Remove a {@link Draggable} <code>Component</code> from this
   * <code>JPanel</code>.
   *
   * @param draggable the component to remove
   */
  public void removeDraggableComponent(Draggable draggable) {
    if (draggable instanceof Component) {
      ((Component) draggable).removeMouseListener(this);
      ((Component) draggable).removeMouseMotionListener(this);
      draggableComponents.remove(draggable);
    }
  }

  /**
   * Get the <code>Component</code>'s that were added to this component.
   *
   * @return a vector of <code>Components</code> that are {@link Draggable} within
   *         this <code>GlassPane</code>
   */
  public Vector<Draggable> getDraggableComponents() {
    // This is a shallow copy, so adding to or removing from the returned vector leaves this pane's
    // registered components unchanged.
    return (Vector<Draggable>) draggableComponents.clone();
  }

  @Override
  public void paintComponent(Graphics graphics) {
    if (DnDGlassPane.dragSource != null && DnDGlassPane.dragSource.getDragIcon() != null && displayDragIcon) {
      Image image = DnDGlassPane.dragSource.getDragIcon().getImage();
      Graphics2D g2d = (Graphics2D) graphics;
      g2d.setComposite(composite);
      // Centres the icon on the mouse. For example, a 32x20 image at (100, 50) is drawn from (84,
      // 40).
      g2d.drawImage(image, (int) (location.getX() - image.getWidth(this) / 2), (int) (location.getY() - image.getHeight(this) / 2), null);
    }
    else {
      super.paintComponent(graphics);
    }
  }

  @Override
  public void mousePressed(final MouseEvent e) {
    final Component c = e.getComponent();

    if (!isDraggable(c)) {
      return;
    }

    if (!((Draggable) c).canExport()) {
      return;
    }

    // While the timer is pending, a repeated press does not restart the one-second wait.
    if (initiateDragTimer != null && initiateDragTimer.isRunning()) {
      return;
    }

    // the drag only starts once the mouse has been held down for a second
    initiateDragTimer = new Timer(1000, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent in) {
        // Runs on the event dispatch thread one second after the press. It uses the press
        // position, not the mouse position at the time the timer fires.
        DnDGlassPane.dragSource = (Draggable) c;
        location = SwingUtilities.convertMouseEvent(c, e, DnDGlassPane.this).getPoint();
        DnDGlassPane.this.setVisible(true);
        DnDGlassPane.this.repaint();
        DnDGlassPane.dragSource.notifyDragStarted();
      }
    });
    // Fires once. Releasing before it fires stops it, so the press counts as an ordinary click.
    initiateDragTimer.setRepeats(false);
    initiateDragTimer.start();
  }

  @Override
  public void mouseReleased(MouseEvent event) {
    // stop timer so people can click
    if (initiateDragTimer != null && initiateDragTimer.isRunning()) {
      initiateDragTimer.stop();
      return;
    }

    // ignore nulls
    if (DnDGlassPane.dragSource == null) {
      return;
    }

    Component component = event.getComponent();

    // Release events arrive at the component where the press began. When the release lands inside
    // that component, or inside its enclosing scroll pane, the data is dropped back into the
    // source itself.
    if (isVisible()) {
      // For a component inside a scroll pane, the bounds test uses the scroll pane, because the
      // component can be larger than its visible area.
      JScrollPane parent = getParentScrollPane(component);
      if (parent == null && mouseInComponent(event, component)) {
        Draggable draggable = (Draggable) component;
        Transferable transferable = DnDGlassPane.dragSource.getTransferable();
        DnDGlassPane.dragSource.notifyDragStopped();
        DnDGlassPane.dragSource = null;
        setVisible(false);
        repaint();

        // The drag state is cleared before importData, so an exception thrown during the import
        // does not leave a drag stuck.
        draggable.importData(transferable, event.getPoint());
      }
      else if (parent != null && mouseInComponent(SwingUtilities.convertMouseEvent(component, event, parent), parent)) {
        Draggable draggable = (Draggable) component;
        Transferable transferable = DnDGlassPane.dragSource.getTransferable();
        DnDGlassPane.dragSource.notifyDragStopped();
        DnDGlassPane.dragSource = null;
        setVisible(false);
        repaint();

        draggable.importData(transferable, event.getPoint());
      }
      else {
        // Re-dispatching the release to the registered component under the mouse makes this
        // listener run again with that component as the source. That second pass performs the
        // drop.
        for (Draggable draggable : draggableComponents) {
          Component component2 = (Component) draggable;
          MouseEvent converted = SwingUtilities.convertMouseEvent(component, event, component2);
          if (component2 != component) {
            if (mouseInComponent(converted, component2)) {
              component2.dispatchEvent(converted);
              return;
            }
          }
        }

        // No registered component was under the mouse, so the drag ends without any import.
        DnDGlassPane.dragSource.notifyDragStopped();
        DnDGlassPane.dragSource = null;
        setVisible(false);
        repaint();
      }
    }
    else {
      // A hidden pane means the mouse left this window. Another pane made visible by mouseEntered
      // may hold the target.
      for (DnDGlassPane glassPane : DnDGlassPane.glassPanes) {
        if (glassPane.isVisible()) {
          for (Draggable draggable : glassPane.getDraggableComponents()) {
            Component component2 = (Component) draggable;
            MouseEvent converted = SwingUtilities.convertMouseEvent(component, event, component2);
            if (mouseInComponent(converted, component2)) {
              component2.dispatchEvent(converted);
              return;
            }
          }
        }
      }

      // No component was under the mouse, so the drag ends without any import.
      DnDGlassPane.dragSource.notifyDragStopped();
      DnDGlassPane.dragSource = null;
      setVisible(false);
      repaint();
    }
  }

  @Override
  public void mouseDragged(MouseEvent event) {
    if (DnDGlassPane.dragSource == null) {
      return;
    }

    Component component = event.getComponent();

    if (isVisible()) {
      JScrollPane parent = getParentScrollPane(component);
      if (parent == null && mouseInComponent(event, component)) {
        location = SwingUtilities.convertMouseEvent(component, event, this).getPoint();
        // The icon is painted only while the mouse is over the source or its scroll pane.
        // Elsewhere, the events are forwarded to the target instead.
        displayDragIcon = true;
        repaint();
      }
      else if (parent != null && mouseInComponent(SwingUtilities.convertMouseEvent(component, event, parent), parent)) {
        location = SwingUtilities.convertMouseEvent(component, event, this).getPoint();
        displayDragIcon = true;
        repaint();
      }
      else {
        displayDragIcon = false;
        repaint();

        for (Draggable draggable : draggableComponents) {
          Component component2 = (Component) draggable;
          MouseEvent converted = SwingUtilities.convertMouseEvent(component, event, component2);
          if (component2 != component) {
            if (mouseInComponent(converted, component2)) {
              // The event is forwarded only if the target accepts the data. Either way, the search
              // stops at the first component under the mouse.
              if (draggable.canImport(DnDGlassPane.dragSource.getTransferable(), converted.getPoint())) {
                component2.dispatchEvent(converted);
              }

              return;
            }
          }
        }
      }
    }
    else {
      for (DnDGlassPane glassPane : DnDGlassPane.glassPanes) {
        if (glassPane.isVisible()) {
          for (Draggable draggable : glassPane.getDraggableComponents()) {
            Component component2 = (Component) draggable;
            MouseEvent converted = SwingUtilities.convertMouseEvent(component, event, component2);
            if (mouseInComponent(converted, component2)) {
              if (draggable.canImport(DnDGlassPane.dragSource.getTransferable(), converted.getPoint())) {
                component2.dispatchEvent(converted);
              }

              return;
            }
          }
        }
      }
    }
  }

  @Override
  public void mouseEntered(MouseEvent event) {
    if (DnDGlassPane.dragSource == null) {
      return;
    }

    if (!isDraggable(event.getComponent())) {
      return;
    }

    Component root = SwingUtilities.getRoot(this);
    // Raises the window the mouse entered, so its pane shows the drag above other windows.
    if (root instanceof JFrame) {
      ((JFrame) root).toFront();
    }
    setVisible(true);
  }

  @Override
  public void mouseExited(MouseEvent event) {
    if (DnDGlassPane.dragSource == null) {
      return;
    }

    if (!isDraggable(event.getComponent())) {
      return;
    }

    // Hiding the pane sends later drag and release events to the branch that searches other
    // visible panes.
    setVisible(false);
  }

  @Override
  public void mouseMoved(MouseEvent event) {}

  @Override
  public void mouseClicked(MouseEvent event) {}

  private boolean isDraggable(Component component) {
    return component instanceof Draggable;
  }

  private boolean mouseInComponent(MouseEvent event, Component component) {
    int x = event.getX();
    int y = event.getY();
    // Both edges count as inside, so x equal to the width passes.
    return (x >= 0 && x <= component.getWidth() && y >= 0 && y <= component.getHeight());
  }

  private JScrollPane getParentScrollPane(Component component) {
    // The search starts at the parent, so the nearest enclosing scroll pane is found, never the
    // component itself.
    Component scrollPane = component.getParent();
    while (scrollPane != null) {
      if (scrollPane instanceof JScrollPane) {
        return (JScrollPane) scrollPane;
      }
      scrollPane = scrollPane.getParent();
    }

    return null;
  }
}
