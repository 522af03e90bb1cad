/*
 * Shows each added component as a closeable tab in an ExtendedTabbedPane and reports tab selection
 * and removal to registered TemplateDisplayListener objects. Selection changes reach listeners
 * through the inner TabChange listener, and removals reach them through componentRemoved, which
 * runs because the view is the pane's container listener. Changes made by code are kept quiet.
 * selectInProgress mutes select notices while addComponent, select or changeComponent run. close,
 * closeAll and changeComponent detach the container listener around their removals. selectPrevious
 * and selectNext do not set the flag, so their selection changes are reported.
 */
package com.dallerio.controlapplet.ui.template.display;

import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.ui.event.TemplateDisplayListener;
import com.dallerio.library.ui.tabbedpane.ExtendedTabbedPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedView extends JPanel implements TemplateDisplay, ContainerListener, IconImages {

    private final Vector<TemplateDisplayListener> listeners = new Vector<TemplateDisplayListener>();

    private ExtendedTabbedPane tabbedPane;
    /**
     * True while this view changes the selection itself. TabChange returns early while it is set,
     * so listeners hear only about other selection changes, such as a tab click.
     */
    private boolean selectInProgress;

    public TabbedView() {
        setOpaque(true);
        setLayout(new BorderLayout());

        tabbedPane = new ExtendedTabbedPane();
        add(tabbedPane, BorderLayout.CENTER);

        tabbedPane.addContainerListener(this);
        tabbedPane.addChangeListener(new TabChange());
        selectInProgress = false;
    }

    public void componentAdded(ContainerEvent event) {
    } // Don't need to do anything on adding
    public void componentRemoved(ContainerEvent event) {
        // Reached only for removals not made by close, closeAll or changeComponent, because those
        // detach this listener first.
        fireTabClose(event.getChild());
    }

    public synchronized void addListener(TemplateDisplayListener listener)
    {
        // Duplicates are ignored, so each listener is notified once per event.
        if (listeners.contains(listener)) return;
        listeners.addElement(listener);
    }

    public synchronized void removeListener(TemplateDisplayListener listener)
    {
        listeners.removeElement(listener);
    }

    public void addComponent(Component element) {
        // The new tab is selected before the flag is cleared, so adding a component fires no
        // containerSelect.
        selectInProgress = true;
        tabbedPane.addCloseableTab(element);
        tabbedPane.setSelectedComponent(element);
        selectInProgress = false;
    }

    public Component getSelectedComponent() {
        return tabbedPane.getSelectedComponent();
    }

    public void close(Component component) {
        // With the listener detached, removeTabAt does not reach componentRemoved, so a close
        // requested by code fires no containerClose.
        tabbedPane.removeContainerListener(this);
        int count = tabbedPane.getTabCount();

        for (int i = 0; i < count; i++) {
            Component c = tabbedPane.getComponentAt(i);
            // Uses equals and stops at the first match. A component with no tab leaves the pane
            // unchanged.
            if (c.equals(component)) {
                tabbedPane.removeTabAt(i);
                break;
            }
        }

        tabbedPane.addContainerListener(this);
    }

    public void closeAll() {
        tabbedPane.removeContainerListener(this);
        tabbedPane.removeAll();
        tabbedPane.addContainerListener(this);
    }

    public void select(Component component) {
        selectInProgress = true;
        tabbedPane.setSelectedComponent(component);
        selectInProgress = false;
    }

    public void setTitle(Component component, String string, ImageIcon iico) {
        int index = tabbedPane.indexOfComponent(component);
        tabbedPane.setTitleAt(index, string);
        tabbedPane.setIconAt(index, iico);
    }

    public void setIcon(Component component, ImageIcon icon) {
        int index = tabbedPane.indexOfComponent(component);
        tabbedPane.setIconAt(index, icon);
    }

    /**
     * Replaces the tab at the old component's index with a closeable tab for the new one. If the
     * old component has no tab, nothing changes. The flag and the detached listener keep the
     * removal, and any selection change it causes, from reaching listeners.
     */
    public void changeComponent(Component oldComponent, Component newComponent) {
        selectInProgress = true;

        tabbedPane.removeContainerListener(this);
        int index = tabbedPane.indexOfComponent(oldComponent);
        if (index >= 0) {
            tabbedPane.remove(index);
            tabbedPane.insertCloseableTab(index, newComponent);
        }

        tabbedPane.addContainerListener(this);
        selectInProgress = false;
    }

    public void refresh() {
        tabbedPane.validate();
    }

    private void fireTabSelect(Component element) {
        // Holding the Vector's lock for the whole loop keeps addElement and removeElement, which
        // lock the same Vector, from changing it mid-iteration.
        synchronized (listeners) {
            for (Iterator<TemplateDisplayListener> i = listeners.iterator(); i.hasNext();) {
                TemplateDisplayListener t = i.next();
                t.containerSelect(element);
            }
        }
    }

    private void fireTabClose(Component element) {
        synchronized (listeners) {
            TemplateDisplayListener t;
            for (Iterator<TemplateDisplayListener> i = listeners.iterator(); i.hasNext();) {
                t = i.next();
                t.containerClose(element);
            }
        }
    }

    private class TabChange implements ChangeListener {

        public void stateChanged(ChangeEvent event) {
            if (selectInProgress) {
                return;
            }

            int index = tabbedPane.getSelectedIndex();
            // A negative index means no tab is selected, for example after the last tab is
            // removed, so there is nothing to report.
            if (index < 0) {
                return;
            }
            Component element = tabbedPane.getComponentAt(index);
            fireTabSelect(element);
        }
    }

    /**
     * Steps one tab left and wraps from the first tab to the last. With three tabs and tab 0
     * selected, current becomes -1 and is reset to 2. No flag is set, so listeners get a
     * containerSelect.
     */
    public void selectPrevious() {
        int current = tabbedPane.getSelectedIndex();
        current--;
        if (current < 0) {
            current = tabbedPane.getTabCount()-1;
        }
        tabbedPane.setSelectedIndex(current);
    }

    public void selectNext() {
        // Returns early when there are no tabs. Otherwise it steps right and wraps, so with three
        // tabs index 2 goes to 3 and is reset to 0.
        if (tabbedPane.getTabCount() == 0) {
            return;
        }
        int current = tabbedPane.getSelectedIndex();
        current++;
        if (current >= tabbedPane.getTabCount()) {
            current = 0;
        }
        tabbedPane.setSelectedIndex(current);
    }
}
