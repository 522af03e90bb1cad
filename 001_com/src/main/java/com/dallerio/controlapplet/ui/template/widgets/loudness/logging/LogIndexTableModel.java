/*
 * Read-only table model over LogIndexEntry objects, loaded once from LogIndex.getEntries and then
 * grown by addEntry. getValueAt derives the date, time and duration columns from the entry's time
 * strings and passes the other fields through.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness.logging;

import com.dallerio.controlapplet.ui.template.widgets.loudness.TimeUtils;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class LogIndexTableModel extends AbstractTableModel {

    /**
     * Names and types are indexed together and must keep the same length and order as the cases in
     * getValueAt.
     */
    protected String[] cNames = new String[]{"Date", "Time", "Duration", "Channel", "Program", "Block", "Unit Address", "Unit Name", "Unit Type", "Unit ID", "Unit Version", "Unit Serial"};
    protected Class[] cTypes = new Class[]{String.class, String.class, String.class, String.class, String.class, String.class,
                                            String.class, String.class, String.class, String.class, String.class, String.class};

    private ArrayList<LogIndexEntry> entries;

    public LogIndexTableModel(LogIndex logIndex) {
        entries = logIndex.getEntries();
    }

    public LogIndexEntry getEntry(int index) {
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return entries.get(index);
    }

    public void addEntry(LogIndexEntry entry) {
        entries.add(entry);
        // Signals a structure change, not just an inserted row, so the table rebuilds its columns
        // as well as its rows.
        fireTableStructureChanged();
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        return cTypes[columnIndex];
    }

    @Override
    public String getColumnName(int column) {
        return cNames[column];
    }

    @Override
    public int getRowCount() {
        return entries.size();
    }

    @Override
    public int getColumnCount() {
        return cNames.length;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        LogIndexEntry entry = entries.get(rowIndex);
        switch (columnIndex){
            case 0:
                // Date and time split localTime at fixed positions, the first ten characters and
                // then everything from index 11, so localTime must be at least 11 characters long.
                return entry.localTime.substring(0, 10);
            case 1:
                return entry.localTime.substring(11);
            case 2:
                // An entry with no stop time shows "?" since no duration can be worked out.
                if (entry.utcStop.equals("")) {
                    return "?";
                } else {
                    long utcStart = Long.parseLong(entry.utcStart);
                    long utcStop = Long.parseLong(entry.utcStop);
                    // The times are treated as milliseconds. Example: start 1000 and stop 3661000
                    // give 3660000 ms, so 3660 seconds go to convertSecondsToHMS.
                    int diff = (int)(utcStop - utcStart);
                    diff = diff / 1000;
                    return TimeUtils.convertSecondsToHMS(diff);
                }
            case 3:
                return entry.chanId;
            case 4:
                return entry.progId;
            case 5:
                return "Block " + entry.block;
            case 6:
                return entry.unitDetails.address;
            case 7:
                return entry.unitDetails.name;
            case 8:
                return entry.unitDetails.type;
            case 9:
                return entry.unitDetails.id;
            case 10:
                return entry.unitDetails.version;
            case 11:
                return entry.unitDetails.serial;
        }
        // Reached only for a column index outside 0 to 11.
        return null;
    }
}
