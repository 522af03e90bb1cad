/*
 * A Swing panel that holds one named group of units, each a network address with an expected ID
 * and type, shown as a five-column table with a vertical toolbar on the left and an auto-connect
 * panel at the bottom. The table model keeps the units, and every add, remove or replace is saved
 * through the shared GroupManager. Status checks resolve each unit's address to a RollCallElement,
 * either from the connected list, from the network tree, or by probing the address directly. They
 * then record on the Unit whether it is present and whether its live ID matches. The panel listens
 * to the manager's connected list until remove() is called. Demo units skip the network and open a
 * cached template instead.
 */
package com.dallerio.controlapplet.ui.groups;

import com.dallerio.controlapplet.common.Configuration;
import com.dallerio.controlapplet.common.DpiScaler;
import com.dallerio.controlapplet.common.IconHandler;
import com.dallerio.controlapplet.common.IconImages;
import com.dallerio.controlapplet.rollcall.IdConverter;
import com.dallerio.controlapplet.rollcall.backup.IdInfoEntry;
import com.dallerio.controlapplet.rollcall.backup.IdInfoLookup;
import com.dallerio.controlapplet.rollcall.network.NetworkBuilder;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.controlapplet.rollcall.template.TemplateCacher;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.controlapplet.ui.common.InsetPanel;
import com.dallerio.controlapplet.ui.event.ConnectedListListener;
import com.dallerio.controlapplet.ui.template.TemplateSelector;
import com.dallerio.library.ui.button.ToolButton;
import com.dallerio.library.ui.combobox.ExtendedComboBox;
import com.dallerio.library.ui.table.ExtendedTable;
import com.dallerio.library.ui.table.StripedRenderer;
import com.dallerio.library.util.Utils;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.MaskFormatter;

public class Group extends JPanel implements ConnectedListListener, IconImages
{
	/**
	 * Loaded once in the static block and shared by every Group's renderer. BLANK_ICON keeps
	 * column 0 the same width when no status icon applies.
	 */
	private static ImageIcon BLANK_ICON;
	private static ImageIcon BUSY_ICON;
	private static ImageIcon ONLINE_ICON;

	/**
	 * The process-wide network builder. It is read for the current connection method, IP address
	 * or serial port, and for whether an IP connection exists.
	 */
	private static NetworkBuilder networkBuilder = NetworkBuilder.getInstance();

	static
	{
		BLANK_ICON = IconHandler.createTransparentIcon("Blank.gif", Color.WHITE);
		BUSY_ICON = IconHandler.createTransparentIcon("DeviceBusy.png", Color.WHITE);
		ONLINE_ICON = IconHandler.createTransparentIcon("DeviceOnline.png", Color.WHITE);
	}

	private int handle;
	private String groupName;
	/**
	 * Copied into the global Configuration only for the length of each connect call, so each group
	 * can keep its own arrangement.
	 */
	private int windowArrangement;
	private boolean autoconnect;
	/**
	 * Free text set by the user or from the current connection. It is kept with the group and
	 * saved through groupManager, and is not parsed here.
	 */
	private String netAddress;

	private ExtendedTable table;
	private GroupTableModel model;

	/**
	 * The owner of this group. It supplies the connected list, the network tree, the main panel
	 * and save(), and every edit below goes through it.
	 */
	private GroupManager groupManager;

	/**
	 * Creates a group that does not auto-connect. Its net address comes from the live connection:
	 * the IP address text when connected over IP with a known address, the port name for a serial
	 * connection, and otherwise the empty string.
	 */
	public Group(GroupManager groupManager, int handle, String groupName, int windowArrangement, ArrayList<Unit> units)
	{
		String netAddress = "";
		if (networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.IP_CONNECTION && networkBuilder.getIpAddress() != null)
		{
			netAddress = networkBuilder.getIpAddress().toString();
		}
		else if (networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.SERIAL_CONNECTION)
		{
			netAddress = networkBuilder.getComport();
		}

		// The units argument may be null, which gives an empty group.
		initialize(groupManager, handle, groupName, windowArrangement, units, false, netAddress);
	}

	/**
	 * Used when the auto-connect flag and net address are already known, so no default is taken
	 * from the live connection.
	 */
	public Group(GroupManager groupManager, int handle, String groupName, int windowArrangement, ArrayList<Unit> units, boolean autoconnect, String netAddress)
	{
		initialize(groupManager, handle, groupName, windowArrangement, units, autoconnect, netAddress);
	}

	/**
	 * Shared body of both constructors. It builds the table, registers this panel as a listener on
	 * the connected list, loads the units and starts a status check for each one.
	 */
	private void initialize(GroupManager groupManager, int handle, String groupName, int windowArrangement, ArrayList<Unit> units, boolean autoconnect, String netAddress)
	{
		this.groupManager = groupManager;
		this.handle = handle;
		this.groupName = groupName;
		this.windowArrangement = windowArrangement;
		this.autoconnect = autoconnect;
		this.netAddress = netAddress;

		setLayout(new BorderLayout());

		model = new GroupTableModel();
		table = new ExtendedTable(model);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setPackColumns(true);
		table.setDragEnabled(true);
		table.setTransferHandler(new GroupTransferHandler());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setDefaultRenderer(String.class, new UnitCellRenderer());
		// From here on the connected list calls back into this panel. remove() is the only place
		// that unregisters it, so a discarded group must call remove().
		groupManager.connectedList.addListener(this);

		add(new JScrollPane(table), BorderLayout.CENTER);
		add(new GroupToolBar(), BorderLayout.WEST);
		add(new AutoConnectPanel(), BorderLayout.SOUTH);
		// addUnit saves on each call, so loading n units calls groupManager.save() n times before
		// the single repaint below.
		if (units != null)
		{
			for (Unit u : units)
			{
				model.addUnit(u);
			}
			model.update();
		}
		// Starts one background thread per loaded unit. The table first shows only stored values
		// and fills in presence and names as each thread finishes.
		checkStatus();
	}

	public String toString()
	{
		return groupName;
	}

	/**
	 * Only detaches the connected-list listener. The Swing component and its units are left
	 * untouched.
	 */
	public void remove()
	{
		groupManager.connectedList.removeListener(this);
	}

	public int getHandle()
	{
		return handle;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public int getWindowArrangement()
	{
		return windowArrangement;
	}


	public boolean isAutoconnect()
	{
		return autoconnect;
	}


	public String getNetAddress()
	{
		return netAddress;
	}


	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public void setWindowArrangement(int windowArrangement)
	{
		this.windowArrangement = windowArrangement;
	}

	/**
	 * Returns a copy made by the model, so callers can reorder or drop elements without changing
	 * the table. The Unit objects themselves are shared.
	 */
	public Vector<Unit> getUnits()
	{
		return model.getUnits();
	}

	/**
	 * Connects the units one by one on the calling thread, in table order.
	 */
	public void connect()
	{
		for (int i = 0; i < model.getRowCount(); i++)
		{
			Unit unit = model.getUnit(i);
			connect(unit);
		}
	}

	/**
	 * Opens one unit. For a demo unit it opens the cached template. For a unit already connected
	 * it only refreshes status. Otherwise it locates or probes the node and asks the network tree
	 * to connect it.
	 */
	private void connect(Unit unit)
	{
		// The global window arrangement is swapped for this group's value and restored in finally.
		// Anything that reads the configuration during the connect sees this group's arrangement,
		// even when an exception leaves the method early.
		int oldWA = Configuration.getInstance().getWindowArrangement();
		Configuration.getInstance().setWindowArrangement(windowArrangement);
		try
		{
			// A demo unit never touches the network. The template is looked up by the unit's id,
			// command set, the current user level and the stored timestamp, and nothing opens when
			// the cache returns null.
			if (unit.demoUnit)
			{
				TemplateDocument template = TemplateCacher.getInstance().readTemplate(unit.id, unit.cmdSet, groupManager.mainPanel.getConnectOptions().getUserLevel(), unit.getTimestamp());
				if (template != null)
				{
					// The template gets the unit's id and command set as ints, parsed from the
					// unit's strings.
					template.setId(Integer.parseInt(unit.id));
					template.setCmdSet(Integer.parseInt(unit.cmdSet));
					groupManager.mainPanel.openDemoTemplate(template);
				}
				return;
			}

			// An existing connection is not reopened. Only its displayed status is refreshed.
			if (groupManager.connectedList.hasConnection(unit.address))
			{
				this.checkStatus(unit);
				return;
			}

			// A node the tree already knows is preferred. Otherwise the address is probed on the
			// network, which blocks the calling thread.
			RollCallElement newNode = groupManager.networkTree.findNode(unit.address);
			if (newNode == null)
			{
				newNode = getRollCallElement(unit.address);
			}

			// If the address is not three hex fields, or the probe fails, newNode stays null and
			// nothing is connected.
			if (newNode != null)
			{
				groupManager.networkTree.connect(newNode);
			}
		}
		finally
		{
			Configuration.getInstance().setWindowArrangement(oldWA);
		}
	}

	/**
	 * Disconnects the units one by one on the calling thread. Units with no open connection are
	 * skipped by the per-unit method.
	 */
	public void disconnect()
	{
		for (int i = 0; i < model.getRowCount(); i++)
		{
			Unit unit = model.getUnit(i);
			disconnect(unit);
		}
	}

	/**
	 * Acts only when the connected list holds a connection for the address, and hands that
	 * connection to the network tree to close.
	 */
	private void disconnect(Unit unit)
	{
		if (groupManager.connectedList.hasConnection(unit.address))
		{
			RollCallElement currNode = groupManager.connectedList.getExistingConnection(unit.address);
			groupManager.networkTree.disconnect(currNode);
		}
	}

	/**
	 * Each unit gets its own thread named tCheckStatus, so one slow or unreachable address does
	 * not delay the others. The threads write to the Unit fields, and each queues its own table
	 * refresh.
	 */
	public void checkStatus()
	{
		for (int i = 0; i < model.getRowCount(); i++)
		{
			Unit unit = model.getUnit(i);

			// The loop variable unit is effectively final, so the anonymous Runnable can capture
			// it.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					checkStatus(unit);
				}
			}, "tCheckStatus").start();
		}
	}

	/**
	 * Updates one unit's present, name, command set, timestamp, sameId and compatibleId fields,
	 * then queues a repaint. It runs on the caller's thread, so toolbar and dialog calls block the
	 * UI while any network probe runs.
	 */
	private void checkStatus(Unit unit)
	{
		if (unit.demoUnit)
		{
			return;
		}

		// Without an IP connection every non-demo unit is marked absent, and no lookup is made.
		if (!networkBuilder.hasIPConnection())
		{
			unit.present = false;
		}
		else
		{
			// The node is looked up in this order: the live connection, then the network tree,
			// then a direct probe of the address. The first result that is not null wins.
			RollCallElement currNode = null;
			if (groupManager.connectedList.hasConnection(unit.address))
			{
				currNode = groupManager.connectedList.getExistingConnection(unit.address);
			}

			if (currNode == null)
			{
				currNode = groupManager.networkTree.findNode(unit.address);
			}

			if (currNode == null)
			{
				currNode = getRollCallElement(unit.address);
			}

			if (currNode == null)
			{
				unit.present = false;
			}
			else
			{
				unit.name = currNode.getUnitName();
				unit.cmdSet = currNode.getCmdSet();
				try
				{
					// An interrupt while the timestamp is read leaves the unit's previous
					// timestamp in place. The unit is still marked present below.
					unit.setTimestamp(currNode.getTimestamp());
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				unit.present = true;
				// The stored ID is compared with the ID the device reports. A mismatch turns the
				// ID and Type cells red, or the warning colour when the two IDs are marked
				// compatible.
				unit.sameId = unit.id.equals(currNode.getUnitID());
				// compatibleId is set only in this branch. Example: stored id "10" with live id
				// "11" is compatible only if IdInfoLookup has an entry for "10" whose compatible
				// list contains "11". A missing entry or a null list leaves it false.
				if (!unit.sameId)
				{
					unit.compatibleId = false;
					IdInfoEntry templateIdEntry = IdInfoLookup.getInstance().lookup(unit.id);
					if (templateIdEntry != null)
					{
						ArrayList<String> compatibleUnits = templateIdEntry.getCompatibleUnits();
						if (compatibleUnits != null)
						{
							for (String compatible : compatibleUnits)
							{
								if (compatible.equals(currNode.getUnitID()))
								{
									unit.compatibleId = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		// The model is updated on the event dispatch thread, because this method may run on a
		// tCheckStatus thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				model.update();
			}
		});
	}

	/**
	 * The address must be three hex fields "net:unit:port", e.g. "0001:02:03" gives 1, 2, 3.
	 * Returns null for a null address, a wrong field count, bad hex, or a NetworkException. Any
	 * other field count also gives null.
	 */
	private RollCallElement getRollCallElement(String address)
	{
		if (address == null)
		{
			return null;
		}
		RollCallElement rce = null;
		// Example: "0001:02:03" splits into three fields and parses as net 1, unit 2, port 3.
		// "0001:02" gives two fields and skips straight to the null return.
		String elems[] = address.split(":");
		if (elems.length == 3)
		{
			int net = 0;
			int unit = 0;
			int port = 0;
			JAddress jA = null;

			try
			{
				net = Integer.parseInt(elems[0], 16);
				unit = Integer.parseInt(elems[1], 16);
				port = Integer.parseInt(elems[2], 16);
				jA = new JAddress(net, unit, port);
			}
			catch (NumberFormatException ex)
			{
				return null;
			}

			JRCIdStr idStr = null;
			try
			{
				// A NetworkException returns null. An interrupt leaves idStr null, and an element
				// is still built from the address alone.
				idStr = JRPImplicitSession.getIdStr(jA, 2000, 1);
			}
			catch (NetworkException nex)
			{
				return null;
			}
			catch (InterruptedException iex)
			{
				// Ok Just continue
			}

			// And here we have a element...
			rce = new RollCallElement(jA, idStr, null);
		}
		return rce;
	}



	@Override
	public void unitSelect(RollCallElement rce)
	{
	}

	/**
	 * Called by the connected list on a status change. A full data change drops the table
	 * selection, so the selected row is saved first and restored afterwards.
	 */
	@Override
	public void unitStatusChange(RollCallElement rce)
	{
		int selectedRow = table.getSelectedRow();
		model.update();
		if (selectedRow >= 0)
		{
			table.setRowSelectionInterval(selectedRow, selectedRow);
		}
	}

	@Override
	public void unitDisconnect(RollCallElement rce)
	{
	}

	@Override
	public void unitLostConnection(RollCallElement rce)
	{
	}

	@Override
	public void openDuplicate(RollCallElement rce)
	{
	}




	/**
	 * Holds the group's units in display order. Row index equals index in the vector. Adds,
	 * removes and replaces call groupManager.save(). Reordering and update() only fire a table
	 * change.
	 */
	private class GroupTableModel extends AbstractTableModel
	{
		Vector<Unit> units = new Vector<Unit>();

		/**
		 * Both indexes must be valid rows. Callers in the toolbar check the bounds first.
		 */
		public void swapUnits(int r1, int r2)
		{
			Collections.swap(units, r1, r2);
			fireTableDataChanged();
		}

		public Vector<Unit> getUnits()
		{
			return new Vector<Unit>(units);
		}

		public Unit getUnit(int r)
		{
			return units.get(r);
		}

		/**
		 * Saves after the table is notified, so the saved state matches what is shown.
		 */
		public void removeUnit(int r)
		{
			units.remove(r);
			fireTableDataChanged();
			groupManager.save();
		}

		public void update()
		{
			fireTableDataChanged();
		}

		/**
		 * Duplicates are not checked here. Callers use contains(address) first and offer replace
		 * instead.
		 */
		public void addUnit(Unit u)
		{
			units.add(u);
			fireTableDataChanged();
			groupManager.save();
		}

		/**
		 * Replaces only the first unit whose address equals the new unit's address. It fires no
		 * table event, so callers follow it with update(). It saves even when no unit matched.
		 */
		public void replace(Unit u)
		{
			for (int i = 0; i < units.size(); i++)
			{
				Unit current = units.get(i);
				if (current.address.equals(u.address))
				{
					units.setElementAt(u, i);
					break;
				}
			}
			groupManager.save();
		}

		/**
		 * A linear scan comparing addresses exactly. This is the only duplicate test the group
		 * has.
		 */
		public boolean contains(String address)
		{
			for (Unit unit : units)
			{
				if (unit.address.equals(address))
				{
					return true;
				}
			}
			return false;
		}

		@Override
		public String getColumnName(int column)
		{
			// Column 0 has no header because it shows only a connection icon.
			switch (column)
			{
			case 0:
				return null;
			case 1:
				return "Address";
			case 2:
				return "ID";
			case 3:
				return "Type";
			case 4:
				return "Name";
			default:
				return null;
			}
		}

		/**
		 * Every column reports String.class, so the UnitCellRenderer set for String in initialize
		 * draws all five columns, including column 0, whose value is really a Boolean.
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			return String.class;
		}

		@Override
		public int getRowCount()
		{
			return units.size();
		}

		@Override
		public int getColumnCount()
		{
			return 5;
		}

		/**
		 * Column 0 is computed on every call from the connected list, so it reflects the live
		 * connection without any stored field.
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Unit unit = units.get(rowIndex);
			switch (columnIndex)
			{
			case 0:
				return groupManager.connectedList.hasConnection(unit.address);
			case 1:
				return unit.address;
			case 2:
				return unit.id;
			case 3:
				return unit.type;
			case 4:
				// A demo unit has no device name, so the Name column shows command set and
				// timestamp instead. For example cmdSet "2" and timestamp "T" show as "2, T".
				if (unit.demoUnit)
				{
					return unit.cmdSet + ", " + unit.getTimestamp();
				}
				else
				{
					return unit.name;
				}
			default:
				return null;
			}
		}
	}


	/**
	 * One renderer instance draws every cell, so each call first resets the icon and text left
	 * over from the previous cell.
	 */
	protected class UnitCellRenderer extends StripedRenderer
	{
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			// The base call sets up the text, selection and striping. The code below overrides
			// only the icon and the foreground.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Column 0 shows no text, only an icon. The blank icon is the default and is replaced
			// below when the unit is connected.
			if (column == 0)
			{
				setText(null);
				setIcon(BLANK_ICON);
			}
			else
			{
				setIcon(null);
			}

			Unit unit = model.getUnit(row);

			// Demo units keep the base colours and the blank icon, because no status is tracked
			// for them.
			if (unit.demoUnit)
			{
				return this;
			}

			// Absence wins over every other case, so an absent unit is drawn entirely in the error
			// colour and its column 0 gets no status icon.
			if (!unit.present)
			{
				setForeground(UIManager.getColor("snell.message.error.color"));
			}
			else if (!unit.sameId && (column == 2 || column == 3))
			{
				// Only the ID and Type cells are coloured for an ID mismatch: the warning colour
				// when compatible, the error colour when not.
				if (unit.compatibleId)
				{
					setForeground(UIManager.getColor("snell.message.warn.color"));
				}
				else
				{
					setForeground(UIManager.getColor("snell.message.error.color"));
				}
			}
			else if (column == 0)
			{
				// value is the Boolean from getValueAt column 0. The busy icon replaces the online
				// icon when the connection reports its control server busy.
				boolean connected = (Boolean) value;
				if (connected)
				{
					setIcon(ONLINE_ICON);
					RollCallElement conn = groupManager.connectedList.getExistingConnection(unit.address);
					if (conn.controlServerIsBusy)
					{
						setIcon(BUSY_ICON);
					}
				}
			}
			else
			{
				// Outside the look and feel checked by Utils, the foreground is set from the UI
				// defaults for selected and normal text.
				if (!Utils.isSnellLookAndFeel())
				{
					if (isSelected)
					{
						setForeground(UIManager.getColor("snell.text.foreground.selected.color"));
					}
					else
					{
						setForeground(UIManager.getColor("snell.text.foreground.color"));
					}
				}
			}
			return this;
		}
	}

	/**
	 * One entry in the ID combo box. toString gives the text shown in the list, for example id "5"
	 * and type "Mixer" show as "5    Mixer".
	 */
	class TypeId
	{
		String id;
		String type;

		private TypeId(String id, String type)
		{
			this.id = id;
			this.type = type;
		}

		@Override
		public String toString()
		{
			return id + "    " + type;
		}
	}

	/**
	 * A modal dialog for adding a unit, or for editing one when existingUnit is not null. The id
	 * and type fields are written by IDComboModel whenever the combo selection changes, and onOkay
	 * reads them.
	 */
	private class UnitDialog extends JDialog
	{
		/**
		 * The mask allows four, two and two hex characters separated by colons, so the text always
		 * holds exactly two colons.
		 */
		private JFormattedTextField address;
		private String id;
		private String type;
		private Unit existingUnit;

		private UnitDialog(String title)
		{
			this(null, title);
		}

		/**
		 * Because the dialog is application modal, setVisible(true) at the end blocks until the
		 * dialog is disposed, so the constructor returns only after OK or Cancel.
		 */
		private UnitDialog(Unit existingUnit, String title)
		{
			this.existingUnit = existingUnit;

			JPanel contentPane = new InsetPanel(new Insets(8, 8, 8, 8));
			setContentPane(contentPane);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

			JPanel addressPanel = new JPanel();
			addressPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "RollCall Address"));
			MaskFormatter mask = null;
			try
			{
				// The mask is fixed and valid, so ParseException is not expected. If it occurred,
				// the field would be built with a null formatter.
				mask = new MaskFormatter("HHHH:HH:HH");
			}
			catch (ParseException e)
			{
			}
			address = new JFormattedTextField(mask);
			// PERSIST keeps partly typed text when focus leaves, so onOkay sees exactly what was
			// typed.
			address.setFocusLostBehavior(JFormattedTextField.PERSIST);
			address.setFont(DpiScaler.scaleFont(new Font("Lucida Console", Font.PLAIN, 12)));
			address.setColumns(10);
			address.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						dispose();
					}
					else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					{
						onOkay();
					}
				}
			});
			if (this.existingUnit != null)
			{
				address.setText(this.existingUnit.address);
			}
			addressPanel.add(address);
			add(addressPanel);

			JPanel idPanel = new JPanel();
			idPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), "RollCall ID"));
			// Built from the converter's sorted conversion table. Selecting an item through the
			// model also sets the dialog's id and type.
			IDComboModel idModel = new IDComboModel();
			JComboBox idBox = new ExtendedComboBox(idModel);
			idBox.setEditable(true);
			idBox.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						dispose();
					}
					else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					{
						onOkay();
					}
				}
			});
			if (this.existingUnit != null)
			{
				// Pre-selects the known entry for the unit's id. The loop does not break, so if
				// several entries match, the last one stays selected.
				for (int i = 0; i < idModel.getSize(); i++)
				{
					TypeId typeId = (TypeId) idModel.getElementAt(i);
					if (typeId.id.equals(this.existingUnit.id))
					{
						idBox.setSelectedIndex(i);
					}
				}
				// An id not in the conversion table is still shown, by selecting a new TypeId
				// built from the unit's stored id and type.
				if (idBox.getSelectedIndex() < 0)
				{
					idBox.setSelectedItem(new TypeId(this.existingUnit.id, this.existingUnit.type));
				}
			}
			idPanel.add(idBox);
			add(idPanel);

			contentPane.add(Box.createVerticalStrut(8));

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
			buttonPanel.setBorder(null);

			JButton okayButton = new JButton("OK");
			buttonPanel.add(okayButton);
			buttonPanel.add(Box.createHorizontalStrut(8));
			okayButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					onOkay();
				}
			});
			// Enter and Escape are bound on the content pane as well as on the text field and the
			// combo box, so they work wherever focus is inside the dialog.
			contentPane.registerKeyboardAction(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					onOkay();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			JButton cancelButton = new JButton("Cancel");
			buttonPanel.add(cancelButton);
			cancelButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					dispose();
				}
			});
			contentPane.registerKeyboardAction(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae)
				{
					dispose();
				}
			}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			contentPane.add(buttonPanel);

			setTitle(title);
			setModalityType(JDialog.ModalityType.APPLICATION_MODAL);
			pack();
			setLocationRelativeTo(groupManager);
			// Shown last, after pack and positioning, because this call blocks until the modal
			// dialog closes.
			setVisible(true);
		}

		/**
		 * Validates the address and the chosen id. It then either adds a new unit, asks before
		 * replacing a unit at the same address, or edits the existing unit in place. The dialog
		 * closes only on success.
		 */
		private void onOkay()
		{
			// The mask leaves unfilled positions as spaces. They become zeros, so "12  :3 :  " is
			// read as "1200:30:00".
			String addr = address.getText().replace(" ", "0");
			String elems[] = addr.split(":");
			try
			{
				int net = Integer.parseInt(elems[0], 16);
				int unit = Integer.parseInt(elems[1], 16);
				int port = Integer.parseInt(elems[2], 16);
				// The all-zero address "0000:00:00" counts as empty and is rejected.
				if ((net == 0) && (unit == 0) && (port == 0))
				{
					JOptionPane.showMessageDialog(this, "Please enter a RollCallAddress", "Add Unit", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			catch (NumberFormatException ex)
			{
				JOptionPane.showMessageDialog(this, "This is not a proper RollCallAddress", "Add Unit", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// id stays null until an item is selected, either from the list or by entering text in
			// the editable combo.
			if (id == null)
			{
				JOptionPane.showMessageDialog(this, "Please select a RollCall ID", "Add Unit", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A new unit that duplicates an address goes through a confirm dialog. Declining adds
			// nothing, and the dialog still closes.
			if (this.existingUnit == null)
			{
				Unit newUnit = new Unit(addr, id, type);
				if (model.contains(addr))
				{
					if (JOptionPane.showConfirmDialog(Group.this, "A unit with address " + addr + " is already present in the group.\n Do you wish to replace it?", "Groups", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
					{
						model.replace(newUnit);
					}
				}
				else
				{
					model.addUnit(newUnit);
					// Only a newly added unit is checked here, synchronously on the event thread.
					checkStatus(newUnit);
				}
			}
			else
			{
				// Editing changes the Unit object in place, so the table shows the new values
				// after update() without replacing the row.
				this.existingUnit.address = addr;
				this.existingUnit.id = id;
				this.existingUnit.type = type;

				groupManager.save();
			}
			model.update();

			dispose();
		}

		/**
		 * A combo model over a fixed array of TypeId entries, one per key in the converter's
		 * table. Typed text is turned into a TypeId so the dialog always receives an id and a
		 * type.
		 */
		private class IDComboModel extends DefaultComboBoxModel
		{
			protected TypeId[] typeIds;

			private IDComboModel()
			{
				TreeMap<String, String> typeTable = IdConverter.getInstance().getConversionTable();
				// Keys come from a TreeMap, so the list is ordered by id string.
				String[] ids = typeTable.keySet().toArray(new String[typeTable.size()]);
				typeIds = new TypeId[typeTable.size()];
				for (int i = 0; i < typeTable.size(); i++)
				{
					typeIds[i] = new TypeId(ids[i], typeTable.get(ids[i]));
				}
			}

			@Override
			public int getSize()
			{
				return typeIds.length;
			}

			@Override
			public Object getElementAt(int index)
			{
				return typeIds[index];
			}

			/**
			 * Every selection, whether picked or typed, passes through here and updates the
			 * dialog's id and type fields.
			 */
			@Override
			public void setSelectedItem(Object anObject)
			{
				super.setSelectedItem(anObject);
				TypeId typeId = null;
				if (anObject instanceof TypeId)
				{
					typeId = (TypeId) anObject;
				}
				else if (anObject instanceof String)
				{
					// Text typed in the editable combo arrives as a String. The first
					// space-separated word is the id, and its type is looked up in the converter.
					String str = (String) anObject;
					String elems[] = str.split(" ");
					String d_id = elems[0];
					String type = IdConverter.getInstance().convert(d_id);
					// If the converter knows no type for the id, the text after the first space
					// becomes the type. Example: "999 Custom box" gives id "999" and type "Custom
					// box".
					if ((type.equals("")) && (elems.length > 1))
					{
						type = str.substring(str.indexOf(" ") + 1);
					}
					typeId = new TypeId(d_id, type);
					// The built TypeId replaces the raw string as the selected item, so the combo
					// shows the id-and-type form.
					super.setSelectedItem(typeId);
				}
				else
				{
					// Any other object, null included, leaves the dialog's id and type as they
					// were.
					return;
				}

				id = typeId.id;
				type = typeId.type;
			}
		}
	}

	/**
	 * Accepts drops of units from the network tree onto the table. Each dropped address becomes a
	 * Unit filled from the tree node's ID, type, name, command set and timestamp.
	 */
	private class GroupTransferHandler extends TransferHandler
	{
		@Override
		public boolean canImport(TransferSupport support)
		{
			// Only the flavour is checked. Whether the addresses exist in the tree is found out
			// during import.
			return support.isDataFlavorSupported(UnitTransferData.UNIT_FLAVOUR);
		}

		@Override
		public boolean importData(TransferSupport support)
		{
			if (!canImport(support))
			{
				return false;
			}
			Transferable trans = support.getTransferable();

			try
			{
				UnitTransferData importData = (UnitTransferData) trans.getTransferData(UnitTransferData.UNIT_FLAVOUR);
				// Units are added or replaced one address at a time, each with its own save. A
				// confirm dialog appears for each address already in the group.
				for (String address : importData.unitAddresses)
				{
					// If the tree has no node for the address, fromElement is null, and the
					// NullPointerException catch below ends the import with false. Units handled
					// before it stay in the group.
					RollCallElement fromElement = groupManager.networkTree.findNode(address);
					String id = fromElement.getUnitID();
					String type = fromElement.getUnitType();
					String name = fromElement.getUnitName();
					String cmdSet = fromElement.getCmdSet();
					// The timestamp defaults to the empty string when it is null or reading it is
					// interrupted, so the Unit never receives null here.
					String timestamp = "";
					try
					{
						timestamp = fromElement.getTimestamp();
						if (timestamp == null)
						{
							timestamp = "";
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					Unit newUnit = new Unit(address, id, type, name, cmdSet, timestamp);
					if (model.contains(address))
					{
						if (JOptionPane.showConfirmDialog(Group.this, "A unit with address " + address + " is already present in the group.\n Do you wish to replace it?", "Groups", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						{
							model.replace(newUnit);
						}
					}
					else
					{
						model.addUnit(newUnit);
					}
				}
				// replace does not notify the table, so one full refresh after the loop covers
				// both adds and replaces.
				model.update();
				return true;
			}
			catch (UnsupportedFlavorException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (NullPointerException ex)
			{
				// Any failure returns false. Changes already made to the model are kept.
				ex.printStackTrace();
			}

			return false;
		}
	}





	/**
	 * Edits the group's autoconnect flag and its net address. Each change writes the outer Group
	 * field and saves through groupManager at once.
	 */
	private class AutoConnectPanel extends JPanel
	{
		private AutoConnectPanel()
		{
			setLayout(new BorderLayout());

			final JCheckBox autoConnect = new JCheckBox("Auto connect group when net connection established");
			autoConnect.setSelected(autoconnect);
			autoConnect.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					autoconnect = autoConnect.isSelected();
					groupManager.save();
				}
			});
			add(autoConnect, BorderLayout.NORTH);

			final JTextField editAddress = new JTextField(netAddress);
			String longestAddressText = "255.255.255.255";
			FontMetrics fm = getFontMetrics(editAddress.getFont());
			int width = fm.stringWidth(longestAddressText);
			int height = 16;
			editAddress.setMinimumSize(new Dimension(width, height));
			// Escape restores the last stored address, and Enter stores the trimmed text and
			// saves. Any other released key cuts the text to 21 characters.
			editAddress.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						editAddress.setText(netAddress);
						e.consume();
					}
					else if (e.getKeyCode() == KeyEvent.VK_ENTER)
					{
						netAddress = editAddress.getText().trim();
						groupManager.save();
						e.consume();
					}
					else
					{
						String text = editAddress.getText();
						if (text.length() > 21)
						{
							editAddress.setText(text.substring(0, 21));
						}
					}
				}

				@Override
				public void keyTyped(KeyEvent e)
				{
					if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) || (e.getKeyCode() == KeyEvent.VK_ENTER))
					{
						e.consume();
					}
					// Typed characters are discarded once the text holds 21 or more characters,
					// which keeps the field within the same limit as the truncation on key
					// release.
					String value = editAddress.getText();
					int l = value.length();
					if (l >= 21)
					{
						e.consume();
					}
				}

				@Override
				public void keyPressed(KeyEvent e)
				{
					if ((e.getKeyCode() == KeyEvent.VK_ESCAPE) || (e.getKeyCode() == KeyEvent.VK_ENTER))
					{
						e.consume();
					}
				}
			});

			final JButton setButton = new JButton(" S ");
			setButton.setMaximumSize(new Dimension(30, 30));
			setButton.setToolTipText("Set Net address");
			setButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The S button stores the field text as it stands and saves.
					netAddress = editAddress.getText();
					groupManager.save();
				}
			});

			final JButton presetButton = new JButton(" P ");
			presetButton.setMaximumSize(new Dimension(30, 30));
			presetButton.setToolTipText("Preset Net address (use current)");
			presetButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The P button copies the current connection into the field and saves: the IP
					// address text over IP with a known address, and otherwise the serial port
					// name.
					if (networkBuilder.getConnectionMethod() == NetworkBuilder.ConnectionMethod.IP_CONNECTION && networkBuilder.getIpAddress() != null)
					{
						netAddress = networkBuilder.getIpAddress().toString();
					}
					else
					{
						netAddress = networkBuilder.getComport();
					}
					editAddress.setText(netAddress);
					groupManager.save();
				}
			});

			JPanel centerPanel = new JPanel();
			centerPanel.setOpaque(false);
			centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.X_AXIS));
			centerPanel.add(new JLabel("Net address:"));
			centerPanel.add(editAddress);
			centerPanel.add(Box.createHorizontalStrut(8));
			// Under the look and feel checked by Utils, the two buttons sit in the box row with a
			// 4-pixel gap. Otherwise a 1-by-2 grid gives them equal widths.
			if (Utils.isSnellLookAndFeel())
			{
				centerPanel.add(setButton);
				centerPanel.add(Box.createHorizontalStrut(4));
				centerPanel.add(presetButton);
			}
			else
			{
				JPanel innerGrid = new JPanel(new GridLayout(1, 2, 4, 0));
				innerGrid.add(setButton);
				innerGrid.add(presetButton);
				centerPanel.add(innerGrid);
			}
			add(centerPanel, BorderLayout.SOUTH);
		}
	}


	/**
	 * The vertical toolbar that acts on the selected row. buttonStateCheck enables buttons from
	 * the selection and from the unit's kind and connection state.
	 */
	private class GroupToolBar extends JToolBar
	{
		ToolButton moveUpButton;
		ToolButton moveDownButton;
		ToolButton addButton;
		ToolButton addDemoButton;
		ToolButton removeButton;
		ToolButton connectButton;
		ToolButton disconnectButton;
		ToolButton refreshButton;
		ToolButton editButton;

		private GroupToolBar()
		{
			setOrientation(VERTICAL);
			setName("Group ToolBar");
			setFloatable(false);
			setAlignmentX(LEFT_ALIGNMENT);
			setRollover(true);

			moveUpButton = new ToolButton();
			moveUpButton.setToolTipText("Move up");
			moveUpButton.setIcon(IconHandler.createIcon("MoveUp.png"));
			moveUpButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Nothing happens on the first row or with no selection (row -1).
					int selectedRow = table.getSelectedRow();
					if (selectedRow <= 0)
					{
						return;
					}

					// The swap fires a full data change, which clears the table selection, so the
					// moved row is selected again at its new index.
					model.swapUnits(selectedRow, selectedRow - 1);
					table.setRowSelectionInterval(selectedRow - 1, selectedRow - 1);
				}
			});

			moveDownButton = new ToolButton();
			moveDownButton.setToolTipText("Move down");
			moveDownButton.setIcon(IconHandler.createIcon("MoveDown.png"));
			moveDownButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int selectedRow = table.getSelectedRow();
					// Nothing happens with no selection or on the last row.
					if ((selectedRow < 0) || (selectedRow == table.getRowCount() - 1))
					{
						return;
					}
					model.swapUnits(selectedRow, selectedRow + 1);
					table.setRowSelectionInterval(selectedRow + 1, selectedRow + 1);
				}
			});


			addButton = new ToolButton();
			addButton.setToolTipText("Add new unit");
			addButton.setIcon(IconHandler.createIcon("UnitAdd.png"));
			addButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The modal dialog adds the unit and saves before this call returns.
					new UnitDialog("Add Unit");
				}
			});

			addDemoButton = new ToolButton();
			addDemoButton.setToolTipText("Add demo unit");
			addDemoButton.setIcon(IconHandler.createIcon("UnitAddDemo.png"));
			addDemoButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Each template chosen in the selector becomes one demo unit with the literal
					// address "Demo", its id, command set and timestamp, and the type the
					// converter gives for the id.
					TemplateSelector selector = new TemplateSelector(groupManager.mainPanel.getOwner(), groupManager.mainPanel.getConnectOptions());
					for (TemplateDocument template : selector.getTemplateDocuments())
					{
						if (template == null)
						{
							continue;
						}
						String id = String.valueOf(template.getId());
						String type = IdConverter.getInstance().convert(id);
						String cmdSet = String.valueOf(template.getCmdSet());
						String timestamp = template.getTimestamp();
						Unit unit = new Unit("Demo", id, type, "", cmdSet, timestamp);
						model.addUnit(unit);
						model.update();
					}
				}
			});

			editButton = new ToolButton();
			editButton.setToolTipText("Edit selected unit");
			editButton.setIcon(IconHandler.createIcon("UnitEdit.png"));
			editButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Demo units cannot be edited. The button is also disabled for them in
					// buttonStateCheck.
					int selectedRow = table.getSelectedRow();
					if (selectedRow < 0)
					{
						return;
					}
					Unit unit = model.getUnit(selectedRow);
					if (unit.demoUnit)
					{
						return;
					}

					// Because the dialog is modal, the status check below runs only after the
					// dialog closes and sees the edited address and id.
					new UnitDialog(unit, "Edit Unit");
					checkStatus(unit);
				}
			});

			removeButton = new ToolButton();
			removeButton.setToolTipText("Remove selected unit");
			removeButton.setIcon(IconHandler.createIcon("UnitRemove.png"));
			removeButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int selectedRow = table.getSelectedRow();
					if (selectedRow < 0)
					{
						return;
					}
					Unit unit = model.getUnit(selectedRow);
					// Nothing is removed unless the user answers Yes.
					if (JOptionPane.showConfirmDialog(Group.this, "Do you wish to permanently remove unit at address " + unit.address, "Remove Unit", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					{
						return;
					}
					model.removeUnit(selectedRow);
					// Keeps a selection after removal: the same index, or the new last row when
					// the removed row was last. An empty table ends with no selection.
					int newRowCount = model.getRowCount();
					if (newRowCount > 0)
					{
						if (selectedRow >= newRowCount)
						{
							selectedRow = newRowCount - 1;
						}
						table.setRowSelectionInterval(selectedRow, selectedRow);
					}
				}
			});


			connectButton = new ToolButton();
			connectButton.setToolTipText("Connect selected unit");
			connectButton.setIcon(IconHandler.createIcon("UnitConnect.png"));
			connectButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int selectedRow = table.getSelectedRow();
					if (selectedRow < 0)
					{
						return;
					}

					// connect runs on the event thread and may block on a network probe. The wait
					// cursor shows for that time.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					connect(model.getUnit(selectedRow));
					table.setRowSelectionInterval(selectedRow, selectedRow);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});

			disconnectButton = new ToolButton();
			disconnectButton.setToolTipText("Disonnect selected unit");
			disconnectButton.setIcon(IconHandler.createIcon("UnitDisconnect.png"));
			disconnectButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int selectedRow = table.getSelectedRow();
					if (selectedRow < 0)
					{
						return;
					}

					// The wait cursor covers the synchronous disconnect of the selected unit.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					disconnect(model.getUnit(selectedRow));
					table.setRowSelectionInterval(selectedRow, selectedRow);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});

			refreshButton = new ToolButton();
			refreshButton.setToolTipText("Check status of selected unit");
			refreshButton.setIcon(IconHandler.createIcon("UnitRefresh.png"));
			refreshButton.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					int selectedRow = table.getSelectedRow();
					if (selectedRow < 0)
					{
						return;
					}

					// The status check runs on the event thread here, unlike the threaded
					// checkStatus(), so the UI waits for any probe.
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					Unit unit = model.getUnit(selectedRow);
					checkStatus(unit);
					table.setRowSelectionInterval(selectedRow, selectedRow);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			});

			add(Box.createVerticalStrut(24));
			add(addButton);
			add(addDemoButton);
			add(removeButton);
			add(editButton);
			add(connectButton);
			add(disconnectButton);
			add(refreshButton);
			add(moveUpButton);
			add(moveDownButton);

			// Sets the initial button state, since no selection event has fired yet.
			buttonStateCheck();

			table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent lse)
				{
					buttonStateCheck();
				}
			});
		}


		/**
		 * With no selection, connect, disconnect, refresh, move, remove and edit are all disabled.
		 * For a selected unit, connect and disconnect follow the connection state. For a demo
		 * unit, edit, refresh and disconnect are off and connect stays on, which opens its
		 * template.
		 */
		private void buttonStateCheck()
		{
			int selectedRow = table.getSelectedRow();

			connectButton.setEnabled(selectedRow >= 0);
			disconnectButton.setEnabled(selectedRow >= 0);
			refreshButton.setEnabled(selectedRow >= 0);

			// Move up and move down stay enabled at the ends of the table. Their handlers return
			// without changes there.
			moveUpButton.setEnabled(selectedRow >= 0);
			moveDownButton.setEnabled(selectedRow >= 0);
			removeButton.setEnabled(selectedRow >= 0);
			editButton.setEnabled(selectedRow >= 0);

			if (selectedRow >= 0)
			{
				Unit unit = model.getUnit(selectedRow);
				if (unit.demoUnit)
				{
					editButton.setEnabled(false);
					refreshButton.setEnabled(false);
					disconnectButton.setEnabled(false);
				}
				else
				{
					// The state is computed only when the selection changes. A connection that
					// opens or closes updates the buttons only at the next selection event.
					if (groupManager.connectedList.hasConnection(unit.address))
					{
						connectButton.setEnabled(false);
						disconnectButton.setEnabled(true);
					}
					else
					{
						connectButton.setEnabled(true);
						disconnectButton.setEnabled(false);
					}
				}
			}
		}
	}
}
