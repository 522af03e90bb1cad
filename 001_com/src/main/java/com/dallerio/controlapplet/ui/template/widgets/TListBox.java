package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.common.StringNumericComparator;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.fonts.FontLoader;
import com.dallerio.library.ui.list.ExtendedList;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * Scroll pane around a single-selection list of MenuEntries. It is shown only while at least one
 * entry is not hidden, and calls to setVisible() or setEnabled() from outside have no effect.
 */
public class TListBox extends JScrollPane implements RadioButtonList, Cloneable {
	private static Logger logger=Logger.getLogger(TListBox.class);
	private String commandNumber;			// Command number for this TemplateElement
	private String cmd_value;				// cmd_value for this TemplateElement
	private MyList list;						// Actual Java list component
	private ListEntries listEntries;		// Stores visible list entries in vector, and timer to update (throttle) them
	private WidgetListener widgetListener;
	private boolean valueUpdating=false;	// Flag set by updateValue() to prevent endless loop
	private boolean timerUpdating=false;	// Flag set by timer while updating list, valueChanged() may be called
	private String currentValue;			// Current numeric value passed to widget from panel
	private TemplateElement node;			// Reference to the TemplateElement
	private MenuEntry menuEntry;			// Last MenuEntry received for this widget
	
	public TListBox (TemplateElement node) {
		initialize(node);
		listEntries=new ListEntries();
		list.setModel(listEntries);
	}
	
	/**
	 * Used by clone() to create a new instance of this class with a copy of the current list entries.
	 * 
	 * @param node		Reference to the TemplateElement.
	 * @param entries	TreeMap containing the current list entries.
	 * @param visible	Widget visibility flag set by the widget's container.
	 * @param enabled	Widget enabled flag set by the widget's container.
	 */
	private TListBox(TemplateElement node,TreeMap<Long,MenuEntry> entries,boolean visible,boolean enabled) {
		initialize(node);
		// Initialize the model with available MenuEntries
		listEntries=new ListEntries(entries);
		// ListEntries(entries) starts the refresh timer, so a clone fills its rows and sets its
		// visibility 100 ms later, not here.
		list.setModel(listEntries);

		setVisible(visible);
		setEnabled(enabled);
	}
	
	/**
	 * Used by both constructors to initialize the class. Sets all the common variables and creates the list.
	 * 
	 * @param node	Reference to TemplateElement.
	 */
	private void initialize(TemplateElement node) {
		setFont(FontLoader.getFont(FontLoader.FONTNAME.ARIAL,getFont().getStyle(),getFont().getSize()));
		this.node=node;
		commandNumber=node.getCommandNumber();
		cmd_value=node.getAttributeValue("cmd_value");
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		// Set the correct size and position
		Point startPoint=node.getRelativePosition();
		setLocation(startPoint.x, startPoint.y);
		setSize(Integer.parseInt(node.getAttributeValue("width")),Integer.parseInt(node.getAttributeValue("height")));

		// Create the JList component with customized renderer
		list=new MyList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(new SelectionListener());
		list.setBorder(new LineBorder(UIManager.getColor("snell.list.border.color")));
		setViewportView(list);
	}

	@Override
	public String toString() {
		return "TListBox: "+commandNumber+", "+cmd_value;
	}
	
	@Override
	public Object clone() {
		// TreeMap.clone() is shallow. The clone gets its own map, but the MenuEntry objects are
		// shared, so a style update through either widget changes the entries both display.
		return new TListBox(node,(TreeMap<Long,MenuEntry>)listEntries.menuEntries.clone(),isVisible(),isEnabled());
	}
	
	@Override
	public String getCommandNumber() {
		return commandNumber;
	}

	@Override
	public String getCommandValue() {
		return cmd_value;
	}

	@Override
	public MenuEntry getMenuEntry() {
		// Falls back to the last MenuEntry passed to updateMenu() while nothing is selected.
		if (list.getSelectedValue()==null) {
			return menuEntry;
		} else {
			return (MenuEntry)list.getSelectedValue();
		}
	}

	@Override
	public void setWidgetListener(WidgetListener widgetListener) {
		this.widgetListener=widgetListener;
	}

	@Override
	public void showCommandNumbers(boolean showCommandNumbers) {
		list.showCommandNumbers(showCommandNumbers);
	}

	@Override
	public void updateValue(ControlEntry controlEntry) {
		// Keeps the selection listener from sending the value straight back to the listener.
		valueUpdating=true;
		if (controlEntry.numericType) {
			// Stored as a string because entries are matched on minVal by string equality. For
			// example, 3 matches minVal "3" but not "03".
			currentValue=String.valueOf(controlEntry.numericValue);
			MenuEntry matchedEntry=listEntries.getEntryByMin(currentValue);
			// Cleared first, so a value with no matching entry leaves nothing selected.
			list.clearSelection();
			if (matchedEntry!=null) {
				list.setSelectedValue(matchedEntry,true);
			}
			valueUpdating=false;
		} else {
			logger.error("updateValue: value received has no numeric component; command="+commandNumber);
			valueUpdating=false;
		}
	}

	@Override
	public void updateMenu(MenuEntry menuEntry) {
		this.menuEntry=menuEntry;
		// A style-only entry changes only the disabled and hidden fields of an entry already held.
		// It is dropped if its menuIndex is not yet known.
		if (menuEntry.styleOnly) {
			listEntries.updateStyle(menuEntry);
		} else {
			// Entries are identified by menuIndex alone. A new menuIndex adds a row and a known
			// one replaces the stored entry.
			if (listEntries.containsEntry(menuEntry)) {
				listEntries.updateEntry(menuEntry);
			} else {
				listEntries.addEntry(menuEntry);
			}
		}
	}

	// Ignores external visibility changes; visibility follows whether the list has visible entries
	@Override
	public void setVisible(boolean visible) {
	}
	
	// Sets the actual visibility, bypassing the overridden setVisible()
	private void superSetVisible(boolean visible) {
		super.setVisible(visible);
	}
	
	// Overrides parent class method to prevent call to disable widget
	@Override
	public void setEnabled(boolean enabled) {
	}
	
	/*************************************** Private classes **************************************/
	
	/**
	 * Used by the JList to provide the entries to display and other required information through it's abstract methods.
	 * Creates a vector of visible MenuEntries and provides access to this from the getElementAt() method. Updating of
	 * the displayed entries is done via the fireContentsChanged() method from the actionPerformed() method which is
	 * called by the javax.swing.Timer 100 milliseconds after a change. This throttles updates when many MenuEntries
	 * are received in quick succession.
	 *
	 */
	private class ListEntries extends AbstractListModel implements ActionListener,Cloneable {
		private Vector<MenuEntry> visibleEntries;			// List of MenuEntries to be displayed / used in the actionPerformed method
		private TreeMap<Long,MenuEntry> menuEntries;	// All MenuEntries, including hidden ones
		private Timer refreshTimer;	// Refresh timer - sets 100ms delay between updates to display
		
		/**	Constructor. Creates and initializes the entries list. Creates the non-repeating refresh timer. */
		public ListEntries() {
			visibleEntries=new Vector<MenuEntry>();
			// Iteration order of this map is the display order of the rows.
			menuEntries=new TreeMap<Long,MenuEntry>(new StringNumericComparator());
			refreshTimer=new Timer(100, this);
			// Non-repeating, so each burst of changes gives one rebuild.
			refreshTimer.setRepeats(false);
		}

		public ListEntries(TreeMap<Long,MenuEntry> entries) {
			visibleEntries=new Vector<MenuEntry>();
			// The given map is used as is. clone() passes a fresh copy so the two widgets do not
			// share one map.
			menuEntries=entries;
			refreshTimer=new Timer(100,this);
			refreshTimer.setRepeats(false);
			refresh();
		}

		/** Method required to be defined for implementation of AbstractListModel. Returns the number of visible
		 * 	entries. */
		@Override
		public int getSize() {
			return visibleEntries.size();
		}

		/** Method required to be defined for implementation of AbstractListModel. Returns the MenuEntry at the
		 * 	specified index, or null if the index is not in range. */
		@Override
		public Object getElementAt(int index) {
			if ((visibleEntries.size()>0) && (index<visibleEntries.size())) {
				return visibleEntries.get(index);
			} else {
				return null;
			}
		}
		
		/** Returns the MenuEntry with the given minimum value.
		 * 
		 * @param	minVal The minimum value of the MenuEntry.
		 * @return	The matching MenuEntry if the minimum value is in the TreeMap, or null if not present. */
		public MenuEntry getEntryByMin(String minVal) {
			// Linear scan over all entries, hidden ones included. The first match in map order
			// wins, and a null minVal argument finds nothing.
			for (MenuEntry entry : menuEntries.values()) {
				if (entry.minVal.equals(minVal)) {
					return entry;
				}
			}
			return null;
		}

		/** Returns the MenuEntry with the given name.
		 * 
		 * @param	entryName The name of the MenuEntry.
		 * @return	The matching MenuEntry if the name is in the TreeMap, or null if not present. */
		public MenuEntry getEntryByName(String entryName) {
			for (MenuEntry entry : menuEntries.values()) {
				if (entry.name.equals(entryName)) {
					return entry;
				}
			}
			return null;
		}
		
		/** Checks whether the TreeMap already contains the given MenuEntry.
		 * @param entry	The MenuEntry to check for.
		 * @return		True if present, false if not. */
		public boolean containsEntry(MenuEntry entry) {
			return menuEntries.containsKey(entry.menuIndex);
		}
		
		/** Adds an entry to the TreeMap of MenuEntries.
		 * 
		 * @param entry	The MenuEntry to add.
		 */
		public void addEntry(MenuEntry entry) {
			menuEntries.put(entry.menuIndex,entry);
			refresh();
		}
		
		/** Updates an entry already in the TreeMap of MenuEntries - as above, in this case.
		 * 
		 * @param entry	The MenuEntry to update.
		 */
		public void updateEntry(MenuEntry entry) {
			menuEntries.put(entry.menuIndex,entry);
			refresh();
		}
		
		/** Updates only the disabled and hidden fields of the stored MenuEntry.
		 * 
		 * @param entry	The MenuEntry carrying the new style.
		 */
		public void updateStyle(MenuEntry entry) {
			// Modifies the stored entry in place rather than replacing it, so any other map
			// holding the same object sees the change.
			MenuEntry oldEntry=menuEntries.get(entry.menuIndex);
			if (oldEntry==null) {
				return;
			}
			oldEntry.disabled=entry.disabled;
			oldEntry.hidden=entry.hidden;
			refresh();
		}
		
		/**
		 * Starts the refresh timer if it's not already running.
		 */
		private void refresh() {
			// A running timer is not restarted. The rebuild happens 100 ms after the first change
			// of a burst, and later changes are picked up because the whole list is rebuilt from
			// the map.
			if (!refreshTimer.isRunning()) {
				refreshTimer.start();
			}
		}
		
		/**
		 * Called by the refresh timer. Performs the actual visible update to the JList visible entries. 
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Rebuild the visible entries and tell the view to update
			refreshTimer.stop();
			// Selection changes made below are tracked but not sent as commands.
			timerUpdating=true;
			visibleEntries.removeAllElements();
			for (MenuEntry entry : menuEntries.values()) {
				if (!entry.hidden) {
					visibleEntries.add(entry);
				}
			}
			// Calculate maxEntry for interval events
			int maxEntry;
			if (visibleEntries.size()>0) {
				maxEntry=visibleEntries.size()-1;
			} else {
				maxEntry=0;
			}
			// Firing changed, added and removed over the whole range makes the view reread every
			// row and its size, whatever the change was.
			fireContentsChanged(this,0,maxEntry);
			fireIntervalAdded(this,0,maxEntry);
			fireIntervalRemoved(this,0,maxEntry);
			
			// Reselects the entry for the last value from updateValue(). A hidden match or no
			// value gives no selection.
			MenuEntry lastEntry=listEntries.getEntryByMin(currentValue);
			list.clearSelection();
			list.setSelectedValue(lastEntry,true);
			list.validate();
			// The widget is shown only while there is at least one visible entry.
			superSetVisible(listEntries.getSize()>0);
			timerUpdating=false;
		}
	}
	
	/** Handles selection of a value. This method also prevents selection of a disabled entry. This is done by
	 * 	resetting the listbox back to the last selected value. */
	private class SelectionListener implements javax.swing.event.ListSelectionListener {
		private MenuEntry lastSelected=null;
		
		@Override
		public void valueChanged(ListSelectionEvent e) {
			MenuEntry selectedEntry=(MenuEntry)list.getSelectedValue();
			// Only the final event of a selection gesture is handled.
			if (e.getValueIsAdjusting()) {
				return;
			}
			
			// Only act on selections that were not made by updateValue() or the refresh timer
			if (valueUpdating==false && timerUpdating==false) {
				// If an entry is selected
				if (selectedEntry!=null) {
					// If the entry is not disabled then send the command
					if (!selectedEntry.disabled) {
						// minVal must be an integer string, or parseInt throws here.
						widgetListener.setNumericValue(commandNumber,Integer.parseInt(selectedEntry.minVal));
						lastSelected=selectedEntry;
					} else {
						// A click on a disabled entry is reverted to the last selection.
						// Reselecting fires this listener again, which resends that entry's value.
						// With no earlier selection, the disabled entry stays selected.
						if (lastSelected!=null) {
							list.setSelectedValue(lastSelected,false);
						}
					}
				}
			} else {
				// Selections made by code are remembered, so a later click on a disabled entry can
				// be reverted to them.
				lastSelected=selectedEntry;
			}
		}
	}
	
	private class MyList extends ExtendedList {
		boolean showTooltips;	// Flag to show command numbers as tooltips
		
		private MyList() {
			super();
			setName("SnellListBox");
			setCellRenderer(new CellRenderer());
		}

		public void showCommandNumbers(boolean showCommandNumbers) {
			showTooltips=showCommandNumbers;
		}

		@Override
		public String getToolTipText(MouseEvent event) {
			if (showTooltips) {
				String returnValue;
				Point p = event.getPoint();
				int index = list.locationToIndex(p);

				ListModel model = list.getModel();
				// An empty list gives index -1, and getElementAt() then returns null, so no
				// tooltip is shown.
				MenuEntry currentEntry = (MenuEntry) model.getElementAt(index);
				if (currentEntry==null) {
					returnValue=null;
				} else {
					// Tooltip is "commandNumber:minVal", for example "12:3".
					returnValue=commandNumber+":"+currentEntry.minVal;
				}
				return returnValue;
			} else {
				return null;
			}
		}
		
		/**
		 * Subclass of ExtendedList.ExtendedListCellRenderer. Customizes the rendering slightly.
		 *
		 */
		private class CellRenderer extends ExtendedListCellRenderer {
			
			public CellRenderer() {
				super();
				// Opaque so the cell background is painted behind the text.
				setOpaque(true);
			}
			
			/*
			 * Overridden renderer method, used when drawing entries.
			 */
			@Override
			public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
				super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
				MenuEntry currentEntry=(MenuEntry)value;
				setText(currentEntry.name);
				// A selected disabled entry keeps the normal selection colours.
				if (!isSelected && currentEntry.disabled) {
					setForeground(UIManager.getColor("snell.text.foreground.disabled.color"));
				}
				return this;
			}
		}
	}
}
