/*
 * Drop-down list, built from a template element, whose items are the menu entries of one command;
 * picking an enabled item sends that entry's minVal as an int to the WidgetListener. updateMenu
 * stores entries in the ListEntries model, keyed by menuIndex, and starts a 100 ms one-shot timer
 * unless it is already running. When the timer fires, the model rebuilds the list of non-hidden
 * entries, reselects the entry for the last control value, and shows the combo only if it has
 * entries. updateValue and the timer raise flags so that SelectionListener does not send their
 * selections back as commands.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.common.StringNumericComparator;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.fonts.FontLoader;
import com.dallerio.library.ui.combobox.ExtendedComboBox;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class TComboBox extends ExtendedComboBox implements RadioButtonList, Cloneable {
    private static Logger logger = Logger.getLogger(TComboBox.class);
    private String commandNumber;
    private String cmd_value;
    private ListEntries listEntries;
    private WidgetListener widgetListener;
    private boolean valueUpdating = false;
    private boolean timerUpdating = false;
    private String currentValue;
    private TemplateElement node;
    private MenuEntry menuEntry;

    public TComboBox(TemplateElement node) {
        initialize(node);
        listEntries = new ListEntries();
        setModel(listEntries);
    }

    /**
     * Used only by clone. It stops the timer of the copy made by ListEntries.clone and wraps that
     * copy's collections in a new model, which schedules its own rebuild.
     */
    private TComboBox(TemplateElement masterNode, ListEntries listEntries, boolean visible, boolean enabled) {
        initialize(masterNode);
        listEntries.refreshTimer.stop();
        this.listEntries = new ListEntries(listEntries.visibleEntries, listEntries.menuEntries);
        setModel(this.listEntries);
        setVisible(visible);
        setEnabled(enabled);
    }

    private void initialize(TemplateElement node) {
        setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL, getFont().getStyle(), getFont().getSize()));
        this.node = node;
        commandNumber = node.getCommandNumber();
        cmd_value = node.getAttributeValue("cmd_value");
        Point locationPoint = node.getRelativePosition();
        setLocation(locationPoint.x, locationPoint.y);
        setSize(Integer.parseInt(node.getAttributeValue("width")), Integer.parseInt(node.getAttributeValue("height")));
        addItemListener(new SelectionListener());
        setRenderer(new CellRenderer());
    }

    public String toString() {
        return "TListBox: " + commandNumber + ", " + cmd_value;
    }

    public Object clone() {
        return new TComboBox(node, listEntries.clone(), isVisible(), isEnabled());
    }

    public String getCommandNumber() {
        return commandNumber;
    }

    public String getCommandValue() {
        return cmd_value;
    }

    public MenuEntry getMenuEntry() {
        // Returns the selected entry; with nothing selected, it returns the last entry passed to
        // updateMenu that was not style-only.
        if (getSelectedItem() == null)
            return menuEntry;
        else
            return (MenuEntry) getSelectedItem();
    }

    public void setWidgetListener(WidgetListener widgetListener) {
        this.widgetListener = widgetListener;
    }

    public void showCommandNumbers(boolean show) {
        if (show)
            setToolTipText(commandNumber + ":" + cmd_value);
        else
            setToolTipText(null);
    }

    public void updateValue(ControlEntry controlEntry) {
        valueUpdating = true;
        if (controlEntry.numericType) {
            // Example: numericValue 5 becomes "5" and selects the entry whose minVal is "5"; if no
            // such entry exists, or it is hidden, the selection is cleared. currentValue is kept
            // so the next rebuild can reselect it.
            currentValue = String.valueOf(controlEntry.numericValue);
            MenuEntry entry = listEntries.getEntryByMin(currentValue);
            if (entry != null && !entry.hidden) {
                setSelectedItem(entry);
            } else
                setSelectedItem(null);
        } else
            logger.error("updateValue: value received has no numeric component; command=" + commandNumber);
        valueUpdating = false;
    }

    public void updateMenu(MenuEntry menuEntry) {
        // A style-only entry changes just the disabled and hidden flags of the entry already
        // stored under its menuIndex. Any other entry replaces or adds a stored entry and becomes
        // the fallback for getMenuEntry.
        if (menuEntry.styleOnly)
            listEntries.updateStyle(menuEntry);
        else {
            this.menuEntry = menuEntry;
            if (listEntries.containsEntry(menuEntry))
                listEntries.updateEntry(menuEntry);
            else {
                listEntries.addEntry(menuEntry);
            }
        }
    }

    /**
     * Ignored; visibility follows whether the list has any visible entries.
     * @param visible
     */
    public void setVisible(boolean visible) {
    }

    /**
     * Ignored; the enabled state cannot be changed from outside.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
    }

    /**
     * Combo model that keeps every menu entry in menuEntries and shows the list only the
     * non-hidden ones, held in visibleEntries. visibleEntries is refilled only when the timer
     * fires, so getSize and getElementAt reflect changes only after that.
     */
    private class ListEntries extends DefaultComboBoxModel implements ActionListener, Cloneable {
        private Vector<MenuEntry> visibleEntries;
        private TreeMap<Long, MenuEntry> menuEntries;
        private Timer refreshTimer;

        public ListEntries() {
            visibleEntries = new Vector<MenuEntry>();
            menuEntries = new TreeMap<Long, MenuEntry>(new StringNumericComparator());
            // One-shot Swing timer; it fires on the event thread, and actionPerformed does the
            // rebuild.
            refreshTimer = new Timer(100, this);
            refreshTimer.setRepeats(false);
        }

        private ListEntries(Vector<MenuEntry> visibleVector, TreeMap<Long, MenuEntry> menuTreeMap) {
            visibleEntries = visibleVector;
            menuEntries = menuTreeMap;
            refreshTimer = new Timer(100, this);
            refreshTimer.setRepeats(false);
            refresh();
        }

        public ListEntries clone() {
            // Vector.clone and TreeMap.clone copy only the containers, so the copy shares the
            // MenuEntry objects with this model.
            return new ListEntries((Vector<MenuEntry>) visibleEntries.clone(), (TreeMap<Long, MenuEntry>) menuEntries.clone());
        }

        public int getSize() {
            return visibleEntries.size();
        }

        public Object getElementAt(int item) {
            if (visibleEntries.size() > 0 && item < visibleEntries.size())
                return visibleEntries.get(item);
            else
                return null;
        }

        public MenuEntry getEntryByMin(String minValue) {
            // Scans in key order and returns the first entry whose minVal equals the text; a null
            // minValue matches nothing and gives null.
            for (MenuEntry entry : menuEntries.values()) {
                if (entry.minVal.equals(minValue)) {
                    return entry;
                }
            }
            return null;
        }

        public MenuEntry getEntryByName(String entryName) {
            for (MenuEntry entry : menuEntries.values()) {
                if (entry.name.equals(entryName)) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Entries are identified by menuIndex alone, so a new entry with the same index replaces
         * the stored one.
         */
        public boolean containsEntry(MenuEntry entry) {
            return menuEntries.containsKey(entry.menuIndex);
        }

        public void addEntry(MenuEntry entry) {
            menuEntries.put(entry.menuIndex, entry);
            refresh();
        }

        public void updateEntry(MenuEntry entry) {
            menuEntries.put(entry.menuIndex, entry);
            refresh();
        }

        public void updateStyle(MenuEntry entry) {
            // Updates the stored object in place; a style entry for an unknown index is ignored.
            MenuEntry getEntry = menuEntries.get(entry.menuIndex);
            if (getEntry == null)
                return;
            getEntry.disabled = entry.disabled;
            getEntry.hidden = entry.hidden;
            refresh();
        }

        private void refresh() {
            // A running timer is not restarted, so repeated calls while it runs fold into the one
            // pending rebuild.
            if (!refreshTimer.isRunning())
                refreshTimer.start();
        }

        public void actionPerformed(ActionEvent e) {
            refreshTimer.stop();
            // Raised so that the reselection below is not sent as a user command.
            timerUpdating = true;
            visibleEntries.removeAllElements();
            for (MenuEntry entry : menuEntries.values()) {
                if (!entry.hidden) {
                    visibleEntries.add(entry);
                }
            }
            int setEnd = (visibleEntries.size() > 0) ? visibleEntries.size() - 1 : 0;
            // Fires all three event kinds over the whole range, so the list redraws after any mix
            // of additions, removals and changes.
            fireContentsChanged(this, 0, setEnd);
            fireIntervalAdded(this, 0, setEnd);
            fireIntervalRemoved(this, 0, setEnd);
            // Reselects the entry for the last control value, or clears the selection when no
            // entry has that minVal.
            setSelectedItem(listEntries.getEntryByMin(currentValue));
            validate();
            // Calls the JComboBox setVisible directly, because this class's own setVisible ignores
            // its argument; the combo shows only while some entry is visible.
            TComboBox.super.setVisible(listEntries.getSize() > 0);
            timerUpdating = false;
        }
    }

    private class CellRenderer extends ExtendedComboBox.ExtendedListCellRenderer {
        public CellRenderer() {
            super();
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value == null)
                return this;
            MenuEntry entry = (MenuEntry) value;
            if (isSelected) {
                setToolTipText(commandNumber + ":" + entry.minVal);
            }

            setText(entry.name);
            // Disabled entries other than the current selection use the look and feel's disabled
            // text color.
            if (TComboBox.this.getSelectedItem() != entry && entry.disabled) {
                setForeground(UIManager.getColor("snell.text.foreground.disabled.color"));
            }
            return this;
        }
    }

    private class SelectionListener implements ItemListener {
        /**
         * The last entry selected by the user or by an update; it is used to undo a pick of a
         * disabled entry.
         */
        private MenuEntry lastSelected = null;

        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;

            MenuEntry menuEntry = (MenuEntry) e.getItem();
            // Selections made by updateValue or by the rebuild timer are remembered but not sent.
            if (valueUpdating || timerUpdating) {
                lastSelected = menuEntry;
                return;
            }

            if (menuEntry != null) {
                // Example: picking an enabled entry with minVal "3" sends 3. Picking a disabled
                // entry reselects the previous one, and that reselection's own event then passes
                // through this method again.
                if (!menuEntry.disabled) {
                    widgetListener.setNumericValue(commandNumber, Integer.parseInt(menuEntry.minVal));
                    lastSelected = menuEntry;
                } else if (lastSelected != null) {
                    setSelectedItem(lastSelected);
                }
            }
        }
    }
}
