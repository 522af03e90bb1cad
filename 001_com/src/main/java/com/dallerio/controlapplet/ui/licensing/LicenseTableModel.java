/*
 * Swing table model that shows an array of licenses with unit type, serial, issue date, one tick
 * column per option and a trailing blank column. Column names and classes are fixed in the
 * constructor from the option names, while setLicenses swaps in the row data. getValueAt maps each
 * option column back to the internal option name at the same position in optionNames, so
 * optionNames and prettyOptionNames must be parallel arrays.
 */
package com.dallerio.controlapplet.ui.licensing;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class LicenseTableModel extends AbstractTableModel {
    protected static String TICK_MARK = "\u221A";
    protected ArrayList<String> cNames = new ArrayList<String>();
    protected ArrayList<Class> cTypes = new ArrayList<Class>();
    protected License[] licenses;
    protected String[] optionNames;

    /**
     * For a license type with 10 options this builds 14 columns: indexes 0 to 2 for unit type,
     * serial and date, 3 to 12 for the options, and 13 for the empty filler column.
     */
    public LicenseTableModel(String[] optionNames, String[] prettyOptionNames, String serialColumnName) {
        this.optionNames = optionNames;
        cNames.add("Unit Type");
        cTypes.add(String.class);
        cNames.add(serialColumnName);
        cTypes.add(String.class);
        cNames.add("Date");
        cTypes.add(Date.class);
        for (String s : prettyOptionNames) {
            cNames.add(s);
            cTypes.add(String.class);
        }
        cNames.add("");
        cTypes.add(String.class);
    }

    public void setLicenses(License[] licenses) {
        this.licenses = licenses;
        // A structure change, not just a data change, so listening tables rebuild their columns
        // and headers; setLicenses must run before the table asks for rows, as licenses starts out
        // null.
        fireTableStructureChanged();
    }

    public License getLicense(int row) {
        return licenses[row];
    }

    public Class<?> getColumnClass(int columnIndex) {
        return cTypes.get(columnIndex);
    }

    public String getColumnName(int column) {
        // A name holding line feeds becomes an HTML header with a break per feed, e.g. "MIO\n
        // Serial" becomes "<html>MIO<BR> Serial"; names without one are returned as they are.
        String[] parts = cNames.get(column).split("\n");
        if (parts.length > 1) {
            StringBuilder builder = new StringBuilder();
            builder.append("<html>").append(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                builder.append("<BR>").append(parts[i]);
            }
            return builder.toString();
        }
        return cNames.get(column);
    }

    public int getRowCount() {
        return licenses.length;
    }

    public int getColumnCount() {
        return cNames.size();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        // The last column is checked first because the switch's default branch would otherwise
        // read past the end of optionNames for it.
        if (columnIndex == cNames.size() - 1) return "";
        switch (columnIndex) {
            case 0:
                return licenses[rowIndex].getUnitType();
            case 1:
                return licenses[rowIndex].getSerialNumber();
            case 2:
                return licenses[rowIndex].getIssueDate();
            default:
                // Column 3 maps to optionNames[0]; an enabled option shows the tick mark and a
                // disabled one an empty string.
                String optionName = optionNames[columnIndex - 3];
                return licenses[rowIndex].isOptionEnabled(optionName) ? TICK_MARK : "";
        }
    }
}
