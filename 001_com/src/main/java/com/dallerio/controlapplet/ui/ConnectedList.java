/*
 * Keeps the connected units in a Swing list sorted by address and passes what happens to them on
 * to registered ConnectedListListener objects. The ArrayList connectedUnits is shared with
 * ConnectedListModel, which reads it directly, so each change edits that list first and then calls
 * the model only to raise a change event. The right-click menus act on the unit at the selected
 * index, so list order, model order and selection indices must stay the same. Selection made in
 * code sets selectInProgress so that the selection listener does not report it as a user's choice.
 */
package com.dallerio.controlapplet.ui;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.event.ControlMenuClientListener;
import com.dallerio.controlapplet.rollcall.ManualConverter;
import com.dallerio.controlapplet.rollcall.RollCallUtils;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.ui.event.ConnectedListListener;
import com.dallerio.controlapplet.ui.event.RestoreListener;
import com.dallerio.controlapplet.ui.menudialogs.MenuViewWindow;
import com.dallerio.controlapplet.ui.menudialogs.RestoreSelectDialog;
import com.dallerio.controlapplet.ui.menudialogs.SaveSelectDialog;
import com.dallerio.controlapplet.ui.menudialogs.UnitInfoDialog;
import com.dallerio.controlapplet.ui.template.render.TemplatePanel;
import com.dallerio.library.ui.list.ExtendedList;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrcconcepts.JAddress;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

public class ConnectedList extends ExtendedList implements ControlMenuClientListener, IconImages, RestoreListener {

	private static Logger logger = Logger.getLogger(ConnectedList.class);

	/**
	 * The model holds this same reference, so an index from getSelectedIndex maps straight into
	 * this list.
	 */
	private ArrayList<RollCallElement> connectedUnits = new ArrayList<RollCallElement>();
	private ConnectedListModel connectedModel;
	private JPopupMenu listPopup;
	private Window appFrame;
	/**
	 * addListener refuses duplicates; the fire methods lock this Vector while they iterate over
	 * it.
	 */
	private final Vector<ConnectedListListener> listeners = new Vector<ConnectedListListener>();
	/**
	 * True only while select() is changing the selection, so ListSelectUnit and a nested select()
	 * call both return at once.
	 */
	private boolean selectInProgress;
	private boolean showConnectedUserLevel;

	/**
	 * Orders units by RollCallUtils.compareRollCallAddresses on their JAddress; an argument that
	 * is not a RollCallElement fails with ClassCastException.
	 */
	public static final Comparator<Object> ADDRESS_COMPARATOR = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			RollCallElement u1 = (RollCallElement) o1;
			RollCallElement u2 = (RollCallElement) o2;
			return RollCallUtils.compareRollCallAddresses(u1.getJAddress(), u2.getJAddress());
		}
	};

	/**
	 * The model is built over connectedUnits before setModel, so the list and the model share it;
	 * multiple-interval selection is what lets PopupListener offer the multi-unit Disconnect menu.
	 */
	public ConnectedList() {
		super();
		this.connectedModel = new ConnectedListModel(this.connectedUnits);
		this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.setModel(this.connectedModel);
		this.setCellRenderer(new ExtendedCellRenderer());
		this.createListPopup();
		this.addMouseListener(new PopupListener());
		this.addListSelectionListener(new ListSelectUnit());
		this.selectInProgress = false;
	}

	public void setApplicationOwner(Window owner) {
		appFrame = owner;
	}

	/**
	 * updateUI re-renders the rows so the renderer picks up the new flag.
	 */
	public void setShowConnectedUserLevel(boolean showLevel) {
		showConnectedUserLevel = showLevel;
		updateUI();
	}

	/**
	 * Uses contains, so registering an equal listener twice keeps one entry, and it is notified
	 * once per event.
	 */
	public synchronized void addListener(ConnectedListListener listener) {
		if (this.listeners.contains(listener))
			return;
		this.listeners.addElement(listener);
	}

	public synchronized void removeListener(ConnectedListListener listener) {
		this.listeners.removeElement(listener);
	}

	/**
	 * The five fire methods follow one pattern: each calls one ConnectedListListener callback on
	 * every registered listener, in registration order, while holding the Vector's lock.
	 */
	private void fireUnitStatusChange(RollCallElement t) {
		synchronized (this.listeners) {
			Iterator<ConnectedListListener> i = this.listeners.iterator();
			while (i.hasNext()) {
				i.next().unitStatusChange(t);
			}
		}
	}

	private void fireDisconnect(RollCallElement t) {
		synchronized (this.listeners) {
			Iterator<ConnectedListListener> i = this.listeners.iterator();
			while (i.hasNext()) {
				i.next().unitDisconnect(t);
			}
		}
	}

	private void fireSelect(RollCallElement t) {
		synchronized (this.listeners) {
			Iterator<ConnectedListListener> i = this.listeners.iterator();
			while (i.hasNext()) {
				i.next().unitSelect(t);
			}
		}
	}

	private void fireLostConnection(RollCallElement t) {
		synchronized (this.listeners) {
			Iterator<ConnectedListListener> i = this.listeners.iterator();
			while (i.hasNext()) {
				i.next().unitLostConnection(t);
			}
		}
	}

	private void fireOpenDuplicate(RollCallElement t) {
		synchronized (this.listeners) {
			Iterator<ConnectedListListener> i = this.listeners.iterator();
			while (i.hasNext()) {
				i.next().openDuplicate(t);
			}
		}
	}

	/**
	 * An equal unit already present is ignored. The list is sorted before the model event so the
	 * rows appear in address order; the new unit is then selected without a unitSelect, because
	 * selectInProgress blocks ListSelectUnit, and listeners get unitStatusChange.
	 */
	public void connected(RollCallElement unit) {
		logger.debug("add: " + unit);
		if (this.connectedUnits.contains(unit))
			return;
		this.connectedUnits.add(unit);
		Collections.sort(this.connectedUnits, ADDRESS_COMPARATOR);
		this.connectedModel.addUnit(unit);
		this.select(unit);
		fireUnitStatusChange(unit);
	}

	/**
	 * Repaints every row through the model; the list itself is not changed, and the unit need not
	 * be in it.
	 */
	public void update(RollCallElement unit) {
		logger.debug("update: " + unit);
		this.connectedModel.updateUnit(unit);
	}

	/**
	 * A unit that is not in the list leaves the list as it is, but the model event and
	 * unitStatusChange are still sent.
	 */
	public void disconnected(RollCallElement unit) {
		logger.debug("delete: " + unit);
		this.connectedUnits.remove(unit);
		this.connectedModel.deleteUnit(unit);
		fireUnitStatusChange(unit);
	}

	/**
	 * A removal event is raised for each unit before the list is cleared; listeners then get a
	 * single unitStatusChange with null instead of a unit.
	 */
	public void disconnectedAll() {
		logger.debug("deleteAll: ");
		Iterator<RollCallElement> i = this.connectedUnits.iterator();
		while (i.hasNext()) {
			this.connectedModel.deleteUnit(i.next());
		}
		this.connectedUnits.clear();
		fireUnitStatusChange(null);
	}

	/**
	 * Clears the selection, then selects the unit and scrolls it into view; a unit that is not in
	 * the list leaves nothing selected. The flag makes ListSelectUnit ignore the selection events
	 * this causes.
	 */
	public void select(RollCallElement unit) {
		if (this.selectInProgress)
			return;

		this.selectInProgress = true;
		this.clearSelection();
		this.setSelectedValue(unit, true);
		this.selectInProgress = false;
	}

	/**
	 * Narrows JList's result; with several rows selected, JList returns the value at the lowest
	 * selected index, and null when nothing is selected.
	 */
	public RollCallElement getSelectedValue() {
		return (RollCallElement) super.getSelectedValue();
	}

	/**
	 * Matches with JAddress.equalsIgnoreIndex and returns the first hit in address order, or null;
	 * the String overload below compares getAddress() with equals instead.
	 */
	public RollCallElement getExistingConnection(JAddress address) {
		Iterator<RollCallElement> i = this.connectedUnits.iterator();
		while (i.hasNext()) {
			RollCallElement unit = i.next();
			if (unit.getJAddress().equalsIgnoreIndex(address)) {
				return unit;
			}
		}
		return null;
	}

	public RollCallElement getExistingConnection(String address) {
		Iterator<RollCallElement> i = this.connectedUnits.iterator();
		while (i.hasNext()) {
			RollCallElement unit = i.next();
			if (unit.getAddress().equals(address)) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Uses RollCallElement equality, unlike the address-based overloads below.
	 */
	public boolean hasConnection(RollCallElement unit) {
		return this.connectedUnits.contains(unit);
	}

	/**
	 * Same matching as getExistingConnection(JAddress), but reports only whether a match exists.
	 */
	public boolean hasConnection(JAddress address) {
		Iterator<RollCallElement> i = this.connectedUnits.iterator();
		while (i.hasNext()) {
			RollCallElement unit = i.next();
			if (unit.getJAddress().equalsIgnoreIndex(address)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasConnection(String address) {
		Iterator<RollCallElement> i = this.connectedUnits.iterator();
		while (i.hasNext()) {
			RollCallElement unit = i.next();
			if (unit.getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a new list holding the same unit objects, so callers can add, remove or sort it
	 * without changing the displayed rows.
	 */
	public ArrayList<RollCallElement> getConnectedUnits() {
		ArrayList<RollCallElement> copy = new ArrayList<RollCallElement>();
		Iterator<RollCallElement> i = this.connectedUnits.iterator();
		while (i.hasNext()) {
			copy.add(i.next());
		}
		return copy;
	}

	/**
	 * Applies the flag to every template panel of every connected unit.
	 */
	public void showCommandNumbers(boolean showNumbers) {
		Iterator<RollCallElement> unit = this.connectedUnits.iterator();
		while (unit.hasNext()) {
			Iterator<TemplatePanel> i = unit.next().getTemplatePanels().iterator();
			while (i.hasNext()) {
				i.next().showCommandNumbers(showNumbers);
			}
		}
	}

	/**
	 * Builds the single-unit menu once. Each action reads connectedUnits.get(getSelectedIndex())
	 * and relies on PopupListener having selected the row under the pointer before it shows this
	 * menu.
	 */
	private void createListPopup() {
		this.listPopup = new JPopupMenu();

		JMenuItem item = new JMenuItem("Disconnect");
		item.setIcon(IconHandler.createIcon("Disconnect_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Same steps in the same order as disconnectUnit: remove from the list, then
				// unitDisconnect, then unitStatusChange.
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				disconnected(selectedUnit);
				fireDisconnect(selectedUnit);
				fireUnitStatusChange(selectedUnit);
			}
		});
		this.listPopup.add(item);

		this.listPopup.addSeparator();

		item = new JMenuItem("Unit Info");
		item.setIcon(IconHandler.createIcon("UnitInfo_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				new UnitInfoDialog(appFrame, selectedUnit);
			}
		});
		this.listPopup.add(item);

		item = new JMenuItem("Unit Manual");
		item.setIcon(IconHandler.createIcon("Manual_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				String manualName = ManualConverter.getInstance().convert(selectedUnit.getUnitID());
				try {
					// For a remote source, the manual name is appended to the remote path and
					// opened in a browser. For a local source on a platform whose separator is not
					// a slash, slashes become backslashes first; for example a/b.pdf becomes
					// a\b.pdf before it is appended to the local path.
					if (Configuration.getInstance().getManualSource() == Configuration.MANUAL_REMOTE)
						Utils.openURLInBrowser(Configuration.getInstance().getManualRemotePath() + manualName);
					else {
						if (!File.separator.equals("/"))
							manualName = manualName.replace("/", "\\");
						Utils.openFileInApplication(Configuration.getInstance().getManualLocalPath() + manualName);
					}
				}
				catch (Exception e) {
					String message = "Unit ID: " + selectedUnit.getUnitID() + "\nUnit Type: " + selectedUnit.getUnitType() + "\nManual name: " + manualName + "\n\n" + e.getMessage();
					JOptionPane.showMessageDialog(appFrame, message, "View Manual Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		this.listPopup.add(item);

		this.listPopup.addSeparator();

		item = new JMenuItem("View Menuset");
		item.setIcon(IconHandler.createIcon("Menuset_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				new MenuViewWindow(selectedUnit);
			}
		});
		this.listPopup.add(item);

		item = new JMenuItem("Open Duplicate");
		item.setIcon(IconHandler.createIcon("Duplicate_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opening the duplicate is left to the listeners; the list itself is not changed.
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				fireOpenDuplicate(selectedUnit);
			}
		});
		this.listPopup.add(item);

		item = new JMenuItem("Save");
		item.setIcon(IconHandler.createIcon("Save_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				new SaveSelectDialog(appFrame, selectedUnit);
			}
		});
		this.listPopup.add(item);

		item = new JMenuItem("Restore");
		item.setIcon(IconHandler.createIcon("Restore_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				// ConnectedList.this is passed as the RestoreListener, an interface this class
				// implements.
				new RestoreSelectDialog(appFrame, selectedUnit, ConnectedList.this);
			}
		});
		this.listPopup.add(item);

		this.listPopup.addSeparator();

		item = new JMenuItem("Refresh Page");
		item.setIcon(IconHandler.createIcon("Refresh_16.png"));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Refreshes the current page of each template panel of the selected unit only.
				RollCallElement selectedUnit = connectedUnits.get(getSelectedIndex());
				Iterator<TemplatePanel> i = selectedUnit.getTemplatePanels().iterator();
				while (i.hasNext()) {
					i.next().refreshCurrentPage();
				}
			}
		});
		this.listPopup.add(item);
	}

	/**
	 * Whatever thread calls this, invokeLater runs the notifications on the Swing event thread.
	 * The unit stays in the list.
	 */
	public void controlMenuSessionTerminated(final RollCallElement unit) {
		logger.info("controlMenuSessionTerminated: " + unit);
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireLostConnection(unit);
				fireUnitStatusChange(unit);
			}
		});
	}

	/**
	 * The same steps as the single-unit Disconnect menu item, for use from code.
	 */
	public void disconnectUnit(RollCallElement unit) {
		this.disconnected(unit);
		this.fireDisconnect(unit);
		this.fireUnitStatusChange(unit);
	}

	/**
	 * Both press and release are checked because platforms differ in which of them is the popup
	 * trigger.
	 */
	private class PopupListener extends MouseAdapter {

		public void mouseClicked(MouseEvent e) {
			// Not used
		}

		public void mousePressed(MouseEvent e) {
			this.maybeShowPopup(e);
		}

		public void mouseReleased(MouseEvent e) {
			this.maybeShowPopup(e);
		}

		private void maybeShowPopup(MouseEvent e) {
			if (!e.isPopupTrigger())
				return;

			// With more than one row selected, a separate one-item menu disconnects all of them.
			// The units are copied out when the menu is built, so later changes to the selection,
			// or the removals made by the loop, do not change which units are handled.
			int[] selectedIndices = ConnectedList.this.getSelectedIndices();
			if (selectedIndices.length > 1) {
				final ArrayList<RollCallElement> units = new ArrayList<RollCallElement>();
				for (int i = 0; i < selectedIndices.length; i++) {
					units.add(ConnectedList.this.connectedUnits.get(selectedIndices[i]));
				}
				JPopupMenu popup = new JPopupMenu();

				JMenuItem item = new JMenuItem("Disconnect");
				item.setIcon(IconHandler.createIcon("Disconnect.png"));
				item.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// appFrame must already be set through setApplicationOwner, because the
						// cursor is changed on it; the wait cursor stays on for the whole loop.
						appFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						Iterator<RollCallElement> i = units.iterator();
						while (i.hasNext()) {
							RollCallElement unit = i.next();
							ConnectedList.this.disconnected(unit);
							ConnectedList.this.fireDisconnect(unit);
							ConnectedList.this.fireUnitStatusChange(unit);
						}
						appFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
				});
				popup.add(item);

				popup.show(e.getComponent(), e.getX(), e.getY());
			}
			else {
				// locationToIndex gives the nearest row, so a right-click below the last row
				// selects that last row. It returns -1 only when the list is empty, and then no
				// menu is shown.
				int index = ConnectedList.this.locationToIndex(e.getPoint());
				ConnectedList.this.setSelectedIndex(index);
				if (index < 0)
					return;

				ConnectedList.this.listPopup.show(e.getComponent(), e.getX(), e.getY());
			}
		}

	}

	private class ListSelectUnit implements ListSelectionListener {

		/**
		 * Reports only selections made by the user. It is skipped while select() is running, and
		 * when the index is -1 (nothing selected) or past the end of the list. With several rows
		 * selected, getSelectedIndex gives the lowest one, so that unit is the one reported.
		 */
		public void valueChanged(ListSelectionEvent e) {
			if (ConnectedList.this.selectInProgress)
				return;
			int index = ConnectedList.this.getSelectedIndex();
			if ((index < 0) || (index >= ConnectedList.this.connectedUnits.size())) {
				return;
			}
			RollCallElement selectedUnit = ConnectedList.this.connectedUnits.get(index);
			ConnectedList.this.fireSelect(selectedUnit);
			ConnectedList.this.requestFocusInWindow();
		}

	}

	class ExtendedCellRenderer extends ExtendedListCellRenderer {

		ExtendedCellRenderer() {
			// The superclass is an inner class, so its constructor needs an enclosing instance,
			// which this qualified super call supplies as ConnectedList.this.
			ConnectedList.this.super();
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Values that are not a RollCallElement are shown as the super call renders them.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			if (value instanceof RollCallElement) {
				RollCallElement unit = (RollCallElement) value;
				// The status overlay is the busy icon when controlServerIsBusy is set and the
				// online icon otherwise, combined with the unit's own icon.
				ImageIcon unitIcon = IconHandler.createTransparentIcon("DeviceOnline.png", Color.WHITE);
				if (unit.controlServerIsBusy)
					unitIcon = IconHandler.createTransparentIcon("DeviceBusy.png", Color.WHITE);
				super.setIcon(IconHandler.addIcons(unit.getIcon(), unitIcon));
				String text = " <b>" + unit.getUnitName() + "</b>";
				// The cell text is HTML: address, bold name, then the optional level. For example,
				// level 1 gives the address, then the name in bold, then &LT;engineer&GT;. Levels
				// 0 to 3 map to user, engineer, supervisor and factory, and the angle brackets are
				// written as entities rather than raw characters, which the HTML would read as a
				// tag.
				if (showConnectedUserLevel) {
					String level = null;
					switch (unit.getUserLevel()) {
					case 0:
						level = " &LT;user&GT;";
						break;
					case 1:
						level = " &LT;engineer&GT;";
						break;
					case 2:
						level = " &LT;supervisor&GT;";
						break;
					case 3:
						level = " &LT;factory&GT;";
						break;
					}
					super.setText("<html>" + unit.getAddress() + text + level + "</html>");
				}
				else {
					super.setText("<html>" + unit.getAddress() + text + "</html>");
				}
			}

			return this;
		}

	}

}
