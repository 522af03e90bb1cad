/*
 * Adapts a list of upgrade history entries to a read-only Swing table of 13 text columns. They are
 * the timestamp, serial number, hardware and address, then the name, type, ID and version before
 * the upgrade, the package name, and the same four fields after it.
 */
package com.dallerio.controlapplet.ui.upgrade;

import com.dallerio.controlapplet.rollcall.upgrade.UpgradeHistoryEntry;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class UpgradeHistoryTableModel extends AbstractTableModel {

	/**
	 * The caller's list is held as given, and each row index maps straight to the entry at that
	 * position.
	 */
	ArrayList<UpgradeHistoryEntry> entries;

	/**
	 * The names to appear on the tables header.
	 */
	private String [] cNames = new String [] {	"Timestamp","Serial Number","Hardware",
			"Address","Name","Type","ID","Version",
			"Upgrade Package","Name","Type","ID","Version" };
	
	/**
	 * Parallel to cNames, with one class per column, all String.
	 */
	private Class [] cTypes = new Class [] {
		   String.class,String.class,String.class,String.class,
		   String.class,String.class,String.class,String.class,
		   String.class,String.class,String.class,String.class,
		   String.class};

	public UpgradeHistoryTableModel(ArrayList<UpgradeHistoryEntry> entries) {
		this.entries = entries;
	}

	public Class<?> getColumnClass(int col) { return cTypes[col]; }
	public String getColumnName (int col)	{ return cNames[col]; }
	public int getRowCount() { return entries.size(); }
	public int getColumnCount() { return cNames.length; }
	
	public Object getValueAt(int row,int col) {
		UpgradeHistoryEntry entry = entries.get(row);
		
		// Columns 4 to 7 read the pre-upgrade fields and 9 to 12 the post-upgrade ones, matching
		// the repeated Name, Type, ID and Version headers.
		switch (col) {
		case 0:
			return entry.getTimestamp();
		case 1:
			return entry.getSerialNumber();
		case 2:
			return entry.getHardware();
		case 3:
			return entry.getAddress();
		case 4:
			return entry.getPreUpgradeName();
		case 5:
			return entry.getPreUpgradeType();
		case 6:
			return entry.getPreUpgradeID();
		case 7:
			return entry.getPreUpgradeVersion();
		case 8:
			return entry.getPackageName();
		case 9:
			return entry.getPostUpgradeName();
		case 10:
			return entry.getPostUpgradeType();
		case 11:
			return entry.getPostUpgradeID();
		case 12:
			return entry.getPostUpgradeVersion();
		}
		
		// Reached only for a column outside 0 to 12.
		return null;
	}
		
}
