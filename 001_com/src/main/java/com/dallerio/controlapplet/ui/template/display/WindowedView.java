/*
 * Shows each added component inside its own JInternalFrame on a JDesktopPane, and reports frame
 * activation and frame closing done from the frame itself to registered TemplateDisplayListener
 * objects. The frames list keeps frames in the order they were added, and two maps link each frame
 * and its component both ways. The methods that add, close or swap components update these
 * collections together. createInternalFrame places each new frame at an offset that steps down and
 * right, then addComponent reapplies the arrangement chosen in Configuration. cascade,
 * tileVertically, tileHorizontally and stack lay out the non-iconified frames and record which
 * layout was used, so restoreWindowArrangement can repeat it.
 */
package com.dallerio.controlapplet.ui.template.display;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.ui.event.TemplateDisplayListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class WindowedView extends JPanel implements TemplateDisplay, IconImages {

    public static final int STACK = 0;
    public static final int CASCADE = 1;
    public static final int TILE_VERTICAL = 2;
    public static final int TILE_HORIZONTAL = 3;

    /**
     * Layout last applied by cascade, tileVertically, tileHorizontally or stack. It starts as
     * CASCADE and is read by restoreWindowArrangement.
     */
    private int windowArrangement;

    private final Vector<TemplateDisplayListener> listeners = new Vector<TemplateDisplayListener>();

    /**
     * Frames in the order they were added. This order drives cascade stacking, the frame chosen
     * after close, and the stepping in selectPrevious and selectNext.
     */
    private ArrayList<MyInternalFrame> frames = new ArrayList<MyInternalFrame>();
    /**
     * Kept in step with componentsToFrames, so a frame can be mapped to its component and a
     * component back to its frame.
     */
    private HashMap<JInternalFrame, Component> framesToComponents = new HashMap<JInternalFrame, Component>();
    private HashMap<Component, JInternalFrame> componentsToFrames = new HashMap<Component, JInternalFrame>();
    private FrameListener frameListener = new FrameListener();
    private JDesktopPane desktop;

    /**
     * Position for the next new frame. It returns to 0,0 whenever the last frame is closed.
     */
    private int nextFrameX;
    private int nextFrameY;
    /**
     * Step between successive frames. createInternalFrame replaces this default with a measured
     * gap once a frame and its content are on screen.
     */
    private int frameDistance = 26;
    /**
     * Set only during minimizeAll, so a select call made in the meantime does not restore the
     * frame from iconified.
     */
    private boolean minimizingAll;

    private Point toolBarLocation;

    public WindowedView() {
        setLayout(new BorderLayout());

        desktop = new JDesktopPane();
        add(desktop, BorderLayout.CENTER);

        windowArrangement = CASCADE;
        minimizingAll = false;
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
    }

    /**
     * Reapplies the layout stored in windowArrangement. Any value other than the four constants
     * does nothing.
     */
    public void restoreWindowArrangement() {
        switch(windowArrangement) {
            case STACK:
                stack();
                break;

            case CASCADE:
                cascade();
                break;

            case TILE_VERTICAL:
                tileVertically();
                break;

            case TILE_HORIZONTAL:
                tileHorizontally();
                break;
        }
    }

    public synchronized void addListener(TemplateDisplayListener listener)
    {
        if (listeners.contains(listener)) return;
        listeners.addElement(listener);
    }

    public synchronized void removeListener(TemplateDisplayListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Selects the new frame, appends it to frames, then lays out all frames using the arrangement
     * read from Configuration, not the windowArrangement field.
     */
    public void addComponent(Component component) {
        MyInternalFrame frame = createInternalFrame(component, "");
        try {
            frame.setSelected(true);
        }
        catch (PropertyVetoException pve) {}

        frames.add(frame);

        switch (Configuration.getInstance().getWindowArrangement()) {
            case STACK:
                stack();
                break;

            case CASCADE:
                cascade();
                break;

            case TILE_VERTICAL:
                tileVertically();
                break;

            case TILE_HORIZONTAL:
                tileHorizontally();
                break;

        }
    }

    public Component getSelectedComponent() {
        // Yields null when no frame is selected.
        return framesToComponents.get(desktop.getSelectedFrame());
    }

    /**
     * Does nothing for a component with no frame. The listener is removed before dispose, so the
     * closed event does not reach FrameListener and a close requested by code fires no
     * containerClose.
     */
    public void close(Component component) {
        JInternalFrame frame = componentsToFrames.get(component);
        if (frame != null) {
            desktop.remove(frame);
            frame.removeInternalFrameListener(frameListener);
            frame.remove(component);
            frame.dispose();

            componentsToFrames.remove(component);
            framesToComponents.remove(frame);
            frames.remove(frame);

            // With no frames left, placement restarts at the corner. Otherwise the most recently
            // added remaining frame is selected and restored from iconified.
            if (frames.isEmpty()) {
                nextFrameX = 0;
                nextFrameY = 0;
                desktop.setSelectedFrame(null);
            }
            else {
                frame = frames.get(frames.size() - 1);
                try {
                    frame.setSelected(true);
                    frame.setIcon(false);
                }
                catch (PropertyVetoException pve) {}
            }
        }
    }

    public void closeAll() {
        // Gives every frame the same teardown as close, with listeners removed so no close events
        // fire. The collections are cleared after the loop, because removing from frames while
        // iterating over it would throw ConcurrentModificationException.
        for (JInternalFrame frame : frames) {
            desktop.remove(frame);
            frame.removeInternalFrameListener(frameListener);
            frame.remove(framesToComponents.get(frame));
            frame.dispose();
        }
        componentsToFrames.clear();
        framesToComponents.clear();
        frames.clear();

        nextFrameX = 0;
        nextFrameY = 0;
        desktop.setSelectedFrame(null);
    }

    /**
     * Selects the component's frame and restores it from iconified. Unknown components are
     * ignored, and a vetoed change is dropped silently.
     */
    public void select(Component component) {
        try {
            JInternalFrame frame = componentsToFrames.get(component);
            if (frame != null) {
                frame.setSelected(true);
                if (!minimizingAll) {
                    frame.setIcon(false);
                }
            }
        }
        catch (PropertyVetoException pve) {}
    }

    public void setTitle(Component component, String string, ImageIcon iico) {
        JInternalFrame frame = componentsToFrames.get(component);
        if (frame != null) {
            frame.setTitle(string);
            frame.setFrameIcon(iico);
        }
    }

    public void setIcon(Component component, ImageIcon icon) {
        JInternalFrame frame = componentsToFrames.get(component);
        if (frame != null) {
            frame.setFrameIcon(icon);
        }
    }

    /**
     * Keeps the existing frame and its position in frames. Only its content and both map entries
     * are swapped.
     */
    public void changeComponent(Component oldComponent, Component newComponent) {
        JInternalFrame frame = componentsToFrames.remove(oldComponent);
        componentsToFrames.put(newComponent, frame);
        framesToComponents.put(frame, newComponent);
        frame.remove(oldComponent);
        frame.add(newComponent, BorderLayout.CENTER);
    }

    public void refresh() {
       updateUI();
       validate();
    }

    /**
     * New frames are half the desktop's current width and height and open at nextFrameX,
     * nextFrameY. Each frame is resizable, closable, maximizable and iconifiable.
     */
    private MyInternalFrame createInternalFrame(Component component, String title) {
        MyInternalFrame frame = new MyInternalFrame(title, true, true, true, true);
        frame.add(component, BorderLayout.CENTER);
        framesToComponents.put(frame, component);
        componentsToFrames.put(component, frame);

        desktop.add(frame);
        frame.addInternalFrameListener(frameListener);

        int width = desktop.getWidth() / 2;
        int height = desktop.getHeight() / 2;
        frame.reshape(nextFrameX, nextFrameY, width, height);
        frame.show();

        // Once both frame and content are on screen, the vertical gap between the frame's top and
        // the content's top becomes the step used here and by cascade.
        if (frame.isShowing() && component.isShowing()) {
            Point p1 = frame.getLocationOnScreen();
            Point p2 = component.getLocationOnScreen();
            frameDistance = (int)p2.getY() - (int)p1.getY();
        }

        try {
            frame.setSelected(true);
        }
        catch (PropertyVetoException pve) {}

        // Advances the offset and wraps each axis separately. On a 600-pixel-high desktop the
        // frame height is 300, so with a step of 26 the y offset returns to 0 when it reaches 312,
        // after the twelfth frame.
        nextFrameX += frameDistance;
        nextFrameY += frameDistance;

        if (nextFrameX + width > desktop.getWidth()) {
            nextFrameX = 0;
        }
        if (nextFrameY + height > desktop.getHeight()) {
            nextFrameY = 0;
        }
        return frame;
    }

    /**
     * Takes each non-iconified frame out of maximized state, sizes it to half the desktop and
     * steps it by frameDistance, wrapping the same way as createInternalFrame. Calling moveToFront
     * in list order leaves the most recently added frame on top. Iconified frames are skipped and
     * do not advance the offset.
     */
    public void cascade() {
        windowArrangement = CASCADE;

        int x = 0;
        int y = 0;
        int width = desktop.getWidth() / 2;
        int height = desktop.getHeight() / 2;

        for (JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                try {
                    frame.setMaximum(false);
                    frame.reshape(x, y, width, height);
                    frame.moveToFront();
                    x += frameDistance;
                    y += frameDistance;
                    if (x + width > desktop.getWidth()) {
                        x = 0;
                    }
                    if (y + height > desktop.getHeight()) {
                        y = 0;
                    }
                }
                catch (PropertyVetoException pve) {}
            }
        }
    }

    public void tileVertically() {
        windowArrangement = TILE_VERTICAL;

        int nonIconWindows = 0;
        for (JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                nonIconWindows++;
            }
        }
        if (nonIconWindows == 0) {
            return;
        }

        // Fills columns from top to bottom, using floor(sqrt(n)) rows, and gives the last extra
        // columns one more row each. For 5 windows: numRows is 2, numCols is 2 and extra is 1. The
        // first column gets 2 frames of half the desktop height. Then col reaches numCols - extra
        // = 1, numRows becomes 3, and the second column gets 3 frames of a third of the height.
        int numRows = (int)Math.sqrt((double)nonIconWindows);
        int numCols = nonIconWindows / numRows;
        int extra = nonIconWindows % numRows;
        int frameWidth = desktop.getWidth() / numCols;
        int frameHeight = desktop.getHeight() / numRows;
        int row = 0;
        int col = 0;
        // Frames are taken from the desktop rather than from the frames list, so placement follows
        // the order of getAllFrames.
        for (JInternalFrame frame : desktop.getAllFrames()) {
            if (!frame.isIcon()) {
                try {
                    frame.setMaximum(false);
                    frame.reshape(col * frameWidth, row * frameHeight, frameWidth, frameHeight);
                    row++;
                    if (row == numRows) {
                        row = 0;
                        col++;
                        if (col == numCols - extra) {
                            numRows++;
                            frameHeight = desktop.getHeight() / numRows;
                        }
                    }
                }
                catch (java.beans.PropertyVetoException pve) { }
            }
        }
    }

    public void tileHorizontally() {
        windowArrangement = TILE_HORIZONTAL;

        int nonIconWindows = 0;
        for (JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                nonIconWindows++;
            }
        }
        if (nonIconWindows == 0) {
            return;
        }

        // Same scheme with rows and columns swapped. For 5 windows the first row holds 2 frames of
        // half the desktop width. When row reaches numRows - extra = 1, numCols becomes 3 and the
        // second row holds 3 frames of a third of the width.
        int numCols = (int)Math.sqrt((double)nonIconWindows);
        int numRows = nonIconWindows / numCols;
        int extra = nonIconWindows % numCols;
        int frameWidth = desktop.getWidth() / numCols;
        int frameHeight = desktop.getHeight() / numRows;
        int row = 0;
        int col = 0;
        for (JInternalFrame frame : desktop.getAllFrames()) {
            if (!frame.isIcon()) {
                try {
                    frame.setMaximum(false);
                    frame.reshape(col * frameWidth, row * frameHeight, frameWidth, frameHeight);
                    col++;
                    if (col == numCols) {
                        col = 0;
                        row++;
                        if (row == numRows - extra) {
                            numCols++;
                            frameWidth = desktop.getWidth() / numCols;
                        }
                    }
                }
                catch (java.beans.PropertyVetoException pve) { }
            }
        }
    }

    /**
     * Maximizes every non-iconified frame, leaving the selected one until after the loop so it is
     * maximized last.
     */
    public void stack() {
        windowArrangement = STACK;

        JInternalFrame selectedFrame = null;

        for (JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                try {
                    if (frame.isSelected()) {
                        selectedFrame = frame;
                    }
                    else {
                        frame.setMaximum(true);
                    }
                }
                catch (PropertyVetoException pve) {}
            }
        }

        if (selectedFrame != null) {
            try {
                selectedFrame.setMaximum(true);
            }
            catch (PropertyVetoException pve) {}
        }
    }

    /**
     * Iconifies every frame that is not already iconified, holding minimizingAll while doing so.
     */
    public void minimizeAll() {
        minimizingAll = true;
        for (JInternalFrame frame : frames) {
            if (!frame.isIcon()) {
                try {
                    frame.setIcon(true);
                }
                catch (PropertyVetoException pve) {}
            }
        }
        minimizingAll = false;
    }

    public void unminimizeAll() {
        for (JInternalFrame frame : frames) {
            if (frame.isIcon()) {
                try {
                    frame.setIcon(false);
                }
                catch (PropertyVetoException pve) {}
            }
        }
    }

    /**
     * Finds the selected frame and walks backwards through frames, wrapping from index 0 to the
     * end and skipping iconified frames, until one accepts selection. With three frames and index
     * 0 selected, it tries 2 and then 1. Nothing happens if no frame in the list is selected.
     */
    public void selectPrevious() {
        for (int i = 0; i < frames.size(); i++) {
            MyInternalFrame frame = frames.get(i);
            if (frame.isSelected()) {
                int index = i;
                index--;
                while (index != i) {
                    if (index < 0) {
                        index = frames.size()-1;
                    }
                    frame = frames.get(index);
                    if (!frame.isIcon()) {
                        try {
                            frame.setSelected(true);
                            frame.toFront();
                            return;
                        }
                        catch (PropertyVetoException pve) {}
                    }
                    index--;
                }
            }
        }
    }

    /**
     * Mirror of selectPrevious. With three frames and index 2 selected, index 3 wraps to 0, then 1
     * is tried.
     */
    public void selectNext() {
        for (int i = 0; i < frames.size(); i++) {
            MyInternalFrame frame = frames.get(i);
            if (frame.isSelected()) {
                int index = i;
                index++;
                while (index != i) {
                    if (index >= frames.size()) {
                        index = 0;
                    }
                    frame = frames.get(index);
                    if (!frame.isIcon()) {
                        try {
                            frame.setSelected(true);
                            frame.toFront();
                            return;
                        }
                        catch (PropertyVetoException pve) {}
                    }
                    index++;
                }
            }
        }
    }

    /**
     * toString returns the title, so the frame shows as its title wherever it is turned into text.
     */
    private class MyInternalFrame extends JInternalFrame {

        public MyInternalFrame(String title, boolean resizable,
                               boolean closable, boolean maximizable,
                               boolean iconifiable)
        {
            super(title, resizable, closable, maximizable, iconifiable);
        }

        public String toString() {
            return getTitle();
        }
    }

    private void fireFrameSelect(Component element) {
        synchronized (listeners) {
            for (Iterator<TemplateDisplayListener> i = listeners.iterator(); i.hasNext();) {
                TemplateDisplayListener t = i.next();
                t.containerSelect(element);
            }
        }
    }

    private void fireFrameClose(Component element) {
        synchronized (listeners) {
            for (Iterator<TemplateDisplayListener> i = listeners.iterator(); i.hasNext();) {
                TemplateDisplayListener t = i.next();
                t.containerClose(element);
            }
        }
    }


    private class FrameListener extends InternalFrameAdapter {

        /**
         * Activation is reported as containerSelect for the frame's component. This includes
         * activation caused by setSelected(true) in this class.
         */
        public void internalFrameActivated(InternalFrameEvent event) {
            super.internalFrameActivated(event);
            JInternalFrame frame = event.getInternalFrame();
            fireFrameSelect(framesToComponents.get(frame));
        }

        /**
         * Reached only for frames that still carry this listener, that is, frames closed from the
         * frame itself rather than through close or closeAll. It drops the frame's entries,
         * notifies listeners and, when no frames remain, restarts placement at the corner.
         */
        public void internalFrameClosed(InternalFrameEvent event) {
            super.internalFrameClosed(event);
            JInternalFrame frame = event.getInternalFrame();
            Component element = framesToComponents.get(frame);
            componentsToFrames.remove(element);
            framesToComponents.remove(frame);
            frames.remove(frame);
            desktop.updateUI();
            fireFrameClose(element);

            if (frames.isEmpty()) {
                nextFrameX = 0;
                nextFrameY = 0;
                desktop.selectFrame(true);
            }
        }
    }
}
