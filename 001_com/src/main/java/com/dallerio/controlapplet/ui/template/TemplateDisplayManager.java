/*
 * Shows each roll-call unit's panels inside the active tabbed or windowed view. A unit's scroll
 * pane first holds a ConnectionMaker while it connects. It is then swapped in place for a
 * TemplatePanel, or kept on screen with a warning icon if the connection fails. Three
 * DisplayTrackers record which state each pane is in, and every add, close, select or title change
 * goes through templateDisplay, the view in use. AnimatedIconPainter cycles a loading icon on the
 * panes that are still connecting. Selection and close events come back from the views through
 * containerSelect and containerClose, and are passed on to the registered
 * TemplateDisplayManagerListeners.
 */
package com.dallerio.controlapplet.ui.template;

import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.common.MultiHashMap;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.ConnectionMaker;
import com.dallerio.controlapplet.ui.event.TemplateDisplayListener;
import com.dallerio.controlapplet.ui.event.TemplateDisplayManagerListener;
import com.dallerio.controlapplet.ui.template.display.TabbedView;
import com.dallerio.controlapplet.ui.template.display.TemplateDisplay;
import com.dallerio.controlapplet.ui.template.display.WindowedView;
import com.dallerio.controlapplet.ui.template.display.ZoomScrollPane;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolox.pswing.PSwing;
import edu.umd.cs.piccolox.pswing.PSwingCanvas;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.Timer;

/**
 * Registers itself with both views, so whichever one is active reports pane selections and closes
 * back here.
 */
public class TemplateDisplayManager implements TemplateDisplayListener, IconImages {

  // view types
  public static final int TABBED_VIEW = 0;
  public static final int WINDOWED_VIEW = 1;

  // different sizes of the display
  public static final int SIZE_NORMAL = 0;
  public static final int SIZE_FULLSCREEN = 1;

  // display components
  private TabbedView tabbedView;
  private WindowedView windowedView;
  /**
   * Always the same object as either tabbedView or windowedView, matching currentView; only
   * setCurrentView changes it after construction.
   */
  private TemplateDisplay templateDisplay;

  // window tracking
  private DisplayTracker<ConnectionMaker, JScrollPane> failedConnectionDisplays;
  /**
   * Panes still connecting, each wrapping a ConnectionMaker; these are the panes the icon
   * animation runs on.
   */
  private DisplayTracker<ConnectionMaker, JScrollPane> connectionDisplays;
  /**
   * Panes showing templates; one unit may have several of these at once, so lookups by unit return
   * lists.
   */
  private DisplayTracker<TemplatePanel, JScrollPane> templateDisplays;

  private AnimatedIconPainter animatedIconPainter;

  // listeners
  private final Vector<TemplateDisplayManagerListener> listeners;

  // variables
  private int currentView;
  /**
   * Starts at 1.0; applied to each new zoomable pane when it is built, and pushed to existing
   * panes by changeZoom.
   */
  private double zoomFactor;

  /** configurable and themable user interfaces */
  private boolean zoomable;
  /**
   * zoomable is read when displayTemplatePanel builds a pane, so changing it later does not
   * convert panes already shown.
   */
  private boolean themable;

  // size
  private int size;


  public TemplateDisplayManager() {
    super();

    zoomFactor = 1.0;

    this.listeners = new Vector<TemplateDisplayManagerListener>();

    this.failedConnectionDisplays = new DisplayTracker<ConnectionMaker, JScrollPane>();
    this.connectionDisplays = new DisplayTracker<ConnectionMaker, JScrollPane>();
    this.templateDisplays = new DisplayTracker<TemplatePanel, JScrollPane>();

    tabbedView = new TabbedView();
    tabbedView.addListener(this);
    windowedView = new WindowedView();
    windowedView.addListener(this);

    // The initial view must match templateDisplay below, because createTitle chooses the title
    // format from currentView.
    currentView = WINDOWED_VIEW;
    templateDisplay = windowedView;

    size = SIZE_NORMAL;

    animatedIconPainter = new AnimatedIconPainter();
  }

  /**
   * Duplicate registrations are ignored. The fire methods lock the Vector while they loop, and
   * Vector's own add and remove lock it too, so a change to the listeners waits for any running
   * notification.
   */
  public synchronized void addListener(TemplateDisplayManagerListener listener) {
    if (listeners.contains(listener)) {
      return;
    }
    listeners.addElement(listener);
  }

  public synchronized void removeListener(TemplateDisplayManagerListener listener) {
    listeners.removeElement(listener);
  }

  public void setThemable(boolean themable) {
    this.themable = themable;
  }

  public void setZoomable(boolean zoomable) {
    this.zoomable = zoomable;
  }

  /**
   * Does nothing unless zoomable is set. Only ZoomScrollPanes are rescaled; plain scroll panes are
   * skipped. For example, a factor of 2.0 sets each canvas camera to twice the size of a 1.0 view.
   */
  public void changeZoom(double factor) {
    if (!zoomable) {
      return;
    }

    zoomFactor = factor;

    for (JScrollPane pane : templateDisplays.getScrollPanes()) {
      if (pane instanceof ZoomScrollPane) {
        ((ZoomScrollPane)pane).getCanvas().getCamera().setViewScale(zoomFactor);
      }
    }
  }

  public boolean hasTemplatesOnDisplay(RollCallElement unit) {
    return templateDisplays.contains(unit);
  }

  public void displayConnectionPanel(RollCallElement unit, ConnectionMaker panel) {
    JScrollPane pane;

    // On a retry after a failure, the failed pane is reused and its content replaced, so the unit
    // keeps its place on screen. It is dropped from the failed tracker so that it sits in only one
    // tracker.
    if (failedConnectionDisplays.contains(unit)) {
      pane = failedConnectionDisplays.getScrollPane(unit);
      failedConnectionDisplays.removeUnit(unit);

      pane.setViewportView(panel);

    } else {
      pane = new JScrollPane(panel);
      templateDisplay.addComponent(pane);
    }

    templateDisplay.setTitle(pane, createTitle(unit), unit.getIcon());
    // From here the painter overwrites the unit icon every 200 ms until the pane leaves the
    // connecting state.
    animatedIconPainter.addScrollPane(pane);
    templateDisplay.refresh();

    connectionDisplays.addScrollPane(unit, pane, panel);
  }

  public void displayTemplatePanel(RollCallElement unit, TemplatePanel panel) {
    JScrollPane pane;

    // The panel is wrapped in a PSwing node on a Piccolo canvas. The canvas's zoom and pan
    // handlers are removed, so mouse gestures cannot change the scale; only zoomFactor sets it.
    if (zoomable) {
      PSwingCanvas canvas = new PSwingCanvas();
      canvas.setBackground(panel.getBackground());
      canvas.setZoomEventHandler(null);
      canvas.setPanEventHandler(null);
      canvas.getCamera().setViewScale(zoomFactor);

      PNode node = new PSwing(panel);
      node.translate(0, 0);
      canvas.getLayer().addChild(node);

      pane = new ZoomScrollPane(canvas);

    } else {
      pane = new JScrollPane(panel);
    }

    // Makes one scroll-wheel or arrow step move 16 pixels instead of the default.
    pane.getVerticalScrollBar().setUnitIncrement(16);

    // If the unit is still connecting, its connection pane is swapped for the new pane in the same
    // slot and its animation stopped. Otherwise the template is added as a new pane.
    if (connectionDisplays.contains(unit)) {
      JScrollPane connPane = connectionDisplays.getScrollPane(unit);
      connectionDisplays.removeScrollPane(connPane);
      templateDisplay.changeComponent(connPane, pane);
      animatedIconPainter.removeScrollPane(connPane);

    } else {
      templateDisplay.addComponent(pane);
    }

    templateDisplay.setTitle(pane, createTitle(unit), unit.getIcon());
    templateDisplay.select(pane);
    templateDisplay.refresh();

    templateDisplays.addScrollPane(unit, pane, panel);
  }

  public void closeConnectionPanel(ConnectionMaker conn) {
    // The pane is found through the ConnectionMaker it wraps, not through the unit.
    JScrollPane pane = connectionDisplays.getScrollPane(conn);

    connectionDisplays.removeScrollPane(pane);
    animatedIconPainter.removeScrollPane(pane);

    templateDisplay.close(pane);
    templateDisplay.refresh();
  }

  /**
   * A connecting unit has only its connection pane closed. Otherwise every template pane of the
   * unit is closed and its Piccolo nodes detached before the unit's entries are cleared.
   */
  public void close(RollCallElement unit) {

    if (connectionDisplays.contains(unit)) {
      JScrollPane pane = connectionDisplays.getScrollPane(unit);

      animatedIconPainter.removeScrollPane(pane);
      templateDisplay.close(pane);
      connectionDisplays.removeUnit(unit);

    } else {

      for (JScrollPane pane : templateDisplays.getScrollPanes(unit)) {
        templateDisplay.close(pane);
        destroyScrollPane(pane);
      }

      templateDisplays.removeUnit(unit);
    }

    templateDisplay.refresh();
  }

  public void closeAll() {
    // The view is emptied first, then zoom canvases are torn down, and all trackers and the
    // animation timer are reset.
    templateDisplay.closeAll();

    for (JScrollPane pane : templateDisplays.getScrollPanes()) {
      destroyScrollPane(pane);
    }

    failedConnectionDisplays.removeAll();
    connectionDisplays.removeAll();
    templateDisplays.removeAll();
    animatedIconPainter.removeAll();

    templateDisplay.refresh();
  }

  public void selectConnectionPanel(ConnectionMaker conn) {
    templateDisplay.select(connectionDisplays.getScrollPane(conn));
  }

  public void selectTemplatePanel(TemplatePanel panel) {
    templateDisplay.select(templateDisplays.getScrollPane(panel));
  }

  /**
   * For a unit with several template panes, each is selected in turn, so the last pane in the
   * tracker's order ends up selected.
   */
  public void select(RollCallElement unit) {
    if (connectionDisplays.contains(unit)) {
      JScrollPane pane = connectionDisplays.getScrollPane(unit);
      templateDisplay.select(pane);

    } else if (templateDisplays.contains(unit)) {
      for (JScrollPane pane : templateDisplays.getScrollPanes(unit)) {
        templateDisplay.select(pane);
      }
    }
  }

  /**
   * The trackers are checked in the order failed, connecting, template. This returns null when
   * nothing is selected or the pane is in no tracker.
   */
  public RollCallElement getSelectedUnit() {
    Component component = templateDisplay.getSelectedComponent();
    if (component == null) {
      return null;
    }

    JScrollPane pane = (JScrollPane)component;
    if (failedConnectionDisplays.getUnit(pane) != null) {
      return failedConnectionDisplays.getUnit(pane);

    } else if (connectionDisplays.getUnit(pane) != null) {
      return connectionDisplays.getUnit(pane);

    } else if (templateDisplays.getUnit(pane) != null) {
      return templateDisplays.getUnit(pane);
    }

    return null;
  }

  /**
   * A selected pane that is still connecting or has failed yields null; only template panes return
   * their TemplatePanel.
   */
  public TemplatePanel getSelectedTemplate() {
    Component component = templateDisplay.getSelectedComponent();
    if (component == null) {
      return null;
    }

    JScrollPane pane = (JScrollPane)component;
    if (failedConnectionDisplays.getUnit(pane) != null) {
      return null;

    } else if (connectionDisplays.getUnit(pane) != null) {
      return null;

    } else if (templateDisplays.getUnit(pane) != null) {
      return templateDisplays.getDisplayComponent(pane);
    }

    return null;
  }

  /**
   * Rebuilds the title in the current view's format. For template units, every pane of the unit
   * gets the same title.
   */
  public void updateTitle(RollCallElement unit) {

    if (connectionDisplays.contains(unit)) {
      JScrollPane pane = connectionDisplays.getScrollPane(unit);
      templateDisplay.setTitle(pane, createTitle(unit), unit.getIcon());

    } else {
      for (JScrollPane pane : templateDisplays.getScrollPanes(unit)) {
        templateDisplay.setTitle(pane, createTitle(unit), unit.getIcon());
      }
    }
  }

  /**
   * Does nothing unless the unit is connecting. The pane stays on screen with a warning icon and
   * moves, with its ConnectionMaker, from the connecting tracker to the failed tracker, so a later
   * displayConnectionPanel can reuse it.
   */
  public void connectionFailed(RollCallElement unit) {
    if (connectionDisplays.contains(unit)) {
      JScrollPane pane = connectionDisplays.getScrollPane(unit);

      animatedIconPainter.removeScrollPane(pane);

      templateDisplay.setIcon(pane, IconHandler.createIcon("Exclamation.gif"));

      failedConnectionDisplays.addScrollPane(unit, pane, connectionDisplays.getDisplayComponent(pane));
      connectionDisplays.removeUnit(unit);
    }
  }

  /**
   * This depends only on the argument. TABBED_VIEW gives the tabbed view and any other value gives
   * the windowed view, whatever currentView is.
   */
  public JComponent getDisplayComponent(int view) {
    if (view == TABBED_VIEW) {
      return tabbedView;
    } else {
      return windowedView;
    }
  }

  /**
   * This and the following layout commands act only while the windowed view is active; in the
   * tabbed view they do nothing.
   */
  public void reArrange() {
    if (templateDisplay instanceof WindowedView) {
      ((WindowedView)templateDisplay).restoreWindowArrangement();
    }
  }

  public void cascade() {
    if (templateDisplay instanceof WindowedView) {
      ((WindowedView)templateDisplay).cascade();
    }
  }

  public void tileVertically() {
    if (templateDisplay instanceof WindowedView) {
      ((WindowedView)templateDisplay).tileVertically();
    }
  }

  public void tileHorizontally() {
    if (templateDisplay instanceof WindowedView) {
      ((WindowedView)templateDisplay).tileHorizontally();
    }
  }

  public void stack() {
    if (templateDisplay instanceof WindowedView) {
      ((WindowedView)templateDisplay).stack();
    }
  }

  public void minimizeAll() {
    if (templateDisplay instanceof WindowedView) {
      ((WindowedView)templateDisplay).minimizeAll();
    }
  }

  public void unminimizeAll() {
    if (templateDisplay instanceof WindowedView) {
      ((WindowedView)templateDisplay).unminimizeAll();
    }
  }

  public void selectPrevious() {
    templateDisplay.selectPrevious();
  }

  public void selectNext() {
    templateDisplay.selectNext();
  }

  public int getCurrentView() {
    return currentView;
  }

  /**
   * Any value other than TABBED_VIEW selects the windowed view. currentView is updated before
   * re-adding panes so that createTitle uses the new format. The selection is saved before
   * closeAll, because closing would lose it.
   */
  public void setCurrentView(int view) {
    if (currentView == view) {
      return;
    }
    currentView = view;

    JScrollPane selectedScrollPane = (JScrollPane)templateDisplay.getSelectedComponent();
    templateDisplay.closeAll();

    if (currentView == TABBED_VIEW) {
      templateDisplay = tabbedView;

    } else {
      templateDisplay = windowedView;
    }

    // add failed display panels
    for (JScrollPane pane : failedConnectionDisplays.getScrollPanes()) {
      RollCallElement unit = failedConnectionDisplays.getUnit(pane);

      templateDisplay.addComponent(pane);
      templateDisplay.setTitle(pane, createTitle(unit), IconHandler.createIcon("Exclamation.gif"));
    }

    // add connection display panels
    for (JScrollPane pane : connectionDisplays.getScrollPanes()) {
      RollCallElement unit = connectionDisplays.getUnit(pane);

      templateDisplay.addComponent(pane);
      templateDisplay.setTitle(pane, createTitle(unit), unit.getIcon());

      // Connecting panes are handed to the painter again; addScrollPane ignores panes it already
      // holds.
      animatedIconPainter.addScrollPane(pane);
    }

    // add template display panels
    for (JScrollPane pane : templateDisplays.getScrollPanes()) {
      RollCallElement unit = templateDisplays.getUnit(pane);
      templateDisplay.addComponent(pane);

      templateDisplay.setTitle(pane, createTitle(unit), unit.getIcon());
    }

    // The windowed view re-applies its saved window layout after being refilled.
    if (currentView == WINDOWED_VIEW) {
      windowedView.restoreWindowArrangement();
    }

    if (selectedScrollPane != null) {
      templateDisplay.select(selectedScrollPane);
    }
  }

  // ======================================
  // TemplateDisplayListener interface
  // ======================================

  @Override
  public void containerSelect(Component container) {

    if (container instanceof JScrollPane) {
      JScrollPane pane = (JScrollPane)container;

      if (failedConnectionDisplays.contains(pane)) {
        fireConnectionPanelSelected(failedConnectionDisplays.getUnit(pane));

      } else if (connectionDisplays.contains(pane)) {
        fireConnectionPanelSelected(connectionDisplays.getUnit(pane));

      } else {
        fireTemplatePanelSelected(templateDisplays.getUnit(pane), templateDisplays.getDisplayComponent(pane));
      }
    }
  }

  @Override
  public void containerClose(Component container) {

    if (container instanceof JScrollPane) {
      JScrollPane pane = (JScrollPane)container;

      if (failedConnectionDisplays.contains(pane)) {
        failedConnectionDisplays.removeScrollPane(pane);

      } else if (connectionDisplays.contains(pane)) {
        RollCallElement unit = connectionDisplays.getUnit(pane);
        ConnectionMaker component = connectionDisplays.getDisplayComponent(pane);

        connectionDisplays.removeScrollPane(pane);
        animatedIconPainter.removeScrollPane(pane);
        fireConnectionPanelClosed(unit, component);

      } else {
        RollCallElement unit = templateDisplays.getUnit(pane);
        TemplatePanel component = templateDisplays.getDisplayComponent(pane);

        templateDisplays.removeScrollPane(pane);
        destroyScrollPane(pane);
        fireTemplatePanelClosed(unit, component);
      }
    }
  }

  // ======================================
  // private methods
  // ======================================

  private void fireConnectionPanelSelected(RollCallElement unit) {
    synchronized (listeners) {
      for (TemplateDisplayManagerListener listener : listeners) {
        listener.connectionPanelSelected(unit);
      }
    }
  }

  private void fireTemplatePanelSelected(RollCallElement unit, TemplatePanel template) {
    synchronized (listeners) {
      for (TemplateDisplayManagerListener listener : listeners) {
        listener.templatePanelSelected(unit, template);
      }
    }
  }
  
  private void fireConnectionPanelClosed(RollCallElement unit, ConnectionMaker conn) {
    synchronized (listeners) {
      for (TemplateDisplayManagerListener listener : listeners) {
        listener.connectionPanelClosed(unit, conn);
      }
    }
  }

  private void fireTemplatePanelClosed(RollCallElement unit, TemplatePanel panel) {
    synchronized (listeners) {
      for (TemplateDisplayManagerListener listener : listeners) {
        listener.templatePanelClosed(unit, panel);
      }
    }
  }

  /**
   * Each PSwing child is detached from its Swing wrapper before the layer is cleared. The loop
   * removes nothing, so the child count taken first keeps every index valid. Plain scroll panes
   * need no teardown.
   */
  private void destroyScrollPane(JScrollPane pane) {
    if (pane instanceof ZoomScrollPane) {
      PSwingCanvas canvas = ((ZoomScrollPane)pane).getCanvas();

      int childCount = canvas.getLayer().getChildrenCount();
      for (int i = 0; i < childCount; i++) {
        PNode child = canvas.getLayer().getChild(i);
        if (child instanceof PSwing) {
          ((PSwing)child).removeFromSwingWrapper();
        }
      }

      canvas.getLayer().removeAllChildren();
    }
  }

  /**
   * Joins the unit name, run through Utility.rightPad with width 20, with the address, "  - " and
   * the unit type.
   */
  private String createDescription(RollCallElement unit) {
    StringBuilder builder = new StringBuilder();
    builder.append(Utility.rightPad(unit.getUnitName(), 20));
    builder.append(unit.getAddress());
    builder.append("  - ");
    builder.append(unit.getUnitType());
    return builder.toString();
  }

  /**
   * Tabs show only the unit name. Windows show the name, two spaces, the address, "  - " and the
   * unit type, such as "name  address  - type".
   */
  private String createTitle(RollCallElement unit) {
    if (currentView == TABBED_VIEW) {
      return unit.getUnitName();

    } else {
      return unit.getUnitName() + "  " + unit.getAddress()+ "  - " + unit.getUnitType();
    }
  }

  /**
   * Track the relationship between the display components and the underlying
   * data components. A scroll pane is also maintained in order to facilitate
   * easy removal of a template, if needed.
   *
   * @param <D> underlying data component type
   * @param <S> scroll pane that wraps the data component.
   */
  private class DisplayTracker<D, S> {
    private MultiHashMap<RollCallElement, S> unitToScrollPane;
    private HashMap<S, RollCallElement> scrollPaneToUnit;
    private HashMap<S, D> scrollPaneToDisplayComponent;
    private HashMap<D, S> displayComponentToScrollPane;

    public DisplayTracker() {
      super();
      unitToScrollPane = new MultiHashMap<RollCallElement, S>();
      scrollPaneToUnit = new HashMap<S, RollCallElement>();
      scrollPaneToDisplayComponent = new HashMap<S, D>();
      displayComponentToScrollPane = new HashMap<D, S>();
    }

    public void addScrollPane(RollCallElement unit, S pane, D display) {
      unitToScrollPane.put(unit, pane);
      scrollPaneToUnit.put(pane, unit);
      scrollPaneToDisplayComponent.put(pane, display);
      displayComponentToScrollPane.put(display, pane);
    }

    public void removeAll() {
      unitToScrollPane.clear();
      scrollPaneToUnit.clear();
      scrollPaneToDisplayComponent.clear();
      displayComponentToScrollPane.clear();
    }

    /**
     * A null result from getValues means the unit has no panes here. Each pane's component is
     * found before the pane-keyed entries go, so the reverse map can be cleaned too.
     */
    public void removeUnit(RollCallElement unit) {
      Collection<S> scrollPanes = unitToScrollPane.getValues(unit);
      if (scrollPanes == null) {
        return;
      }

      for (S pane : scrollPanes) {
        D component = scrollPaneToDisplayComponent.get(pane);

        displayComponentToScrollPane.remove(component);
        scrollPaneToUnit.remove(pane);
        scrollPaneToDisplayComponent.remove(pane);
      }

      unitToScrollPane.remove(unit);
    }

    /**
     * The unit and component are read first, because they are the keys needed to clean the other
     * two maps.
     */
    public void removeScrollPane(S pane) {
      RollCallElement unit = scrollPaneToUnit.get(pane);
      D component = scrollPaneToDisplayComponent.get(pane);

      scrollPaneToUnit.remove(pane);
      scrollPaneToDisplayComponent.remove(pane);
      unitToScrollPane.removeValue(unit, pane);
      displayComponentToScrollPane.remove(component);
    }

    public boolean contains(RollCallElement unit) {
      return unitToScrollPane.containsKey(unit);
    }

    public boolean contains(S pane) {
      return scrollPaneToUnit.containsKey(pane);
    }

    public RollCallElement getUnit(S pane) {
      return scrollPaneToUnit.get(pane);
    }

    public D getDisplayComponent(S pane) {
      return scrollPaneToDisplayComponent.get(pane);
    }

    public ArrayList<D> getDisplayComponents() {
      return new ArrayList<D>(scrollPaneToDisplayComponent.values());
    }

    public S getScrollPane(D display) {
      return displayComponentToScrollPane.get(display);
    }

    /**
     * Returns the unit's first pane in iterator order, or null when the iterator is empty.
     */
    public S getScrollPane(RollCallElement unit) {
      Iterator<S> iterator = unitToScrollPane.iterator(unit);

      while (iterator.hasNext()) {
        return iterator.next();
      }

      return null;
    }

    public ArrayList<S> getScrollPanes(RollCallElement unit) {
      ArrayList<S> scrollPanes = new ArrayList<S>();

      final Iterator<S> iterator = unitToScrollPane.iterator(unit);
      while (iterator.hasNext()) {
        scrollPanes.add(iterator.next());
      }

      return scrollPanes;
    }

    /**
     * Returns a new list, so callers such as closeAll can loop over it while the tracker changes.
     */
    public ArrayList<S> getScrollPanes() {
      return new ArrayList<S>(displayComponentToScrollPane.values());
    }

    public boolean isEmpty() {
      return scrollPaneToDisplayComponent.isEmpty();
    }
  }

  /**
   * Animated painting of the Loading icon on the displays that are still connecting.
   */
  public class AnimatedIconPainter {
    private ArrayList<ImageIcon> icons;
    private ArrayList<JScrollPane> scrollPanes;
    /**
     * Milliseconds between frames.
     */
    private int REPAINT_DELAY = 200;
    private Timer timer;
    private ActionListener animate;
    private int sequence;

    public AnimatedIconPainter() {
      this.icons = new ArrayList<ImageIcon>();
      this.scrollPanes = new ArrayList<JScrollPane>();

      // Replaces the empty list created above with the loading animation's frames.
      icons = IconHandler.createAnimationIcon("Loading01.gif");
      // Each tick sets the current frame on every registered pane, then advances sequence and
      // wraps it to 0. For example, with 8 frames it runs 0 to 7 and back to 0.
      animate = new ActionListener(){
        @Override
        public void actionPerformed(ActionEvent event) {
          for (JScrollPane pane : scrollPanes) {
            templateDisplay.setIcon(pane, icons.get(sequence));
          }

          sequence++;
          if (sequence >= icons.size()) {
            sequence = 0;
          }
        }
      };

      timer = new Timer(REPAINT_DELAY, animate);
      sequence = 0;
    }

    /**
     * Duplicates are ignored. The timer starts only when the first pane arrives, so it runs only
     * while something is connecting.
     */
    public void addScrollPane(JScrollPane pane) {
      if (scrollPanes.contains(pane)) {
        return;
      }

      if (scrollPanes.isEmpty()) {
        timer.start();
      }

      scrollPanes.add(pane);
    }

    /**
     * The timer stops when the last pane leaves. sequence is not reset, so the next animation
     * resumes from the frame where it stopped.
     */
    public void removeScrollPane(JScrollPane pane) {
      scrollPanes.remove(pane);

      if (scrollPanes.isEmpty()) {
        timer.stop();
      }
    }

    /**
     * Clears all panes and stops the timer in one step, for closeAll.
     */
    public void removeAll() {
      scrollPanes.clear();
      timer.stop();
    }
  }
}
