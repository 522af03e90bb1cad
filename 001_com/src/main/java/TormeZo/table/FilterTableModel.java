/*
 * Table model for filter-rule rows, showing four columns over the shared row vector; every cell is
 * editable.
 */
package TormeZo.table;

import java.util.Vector;

public class FilterTableModel extends MyTableModel
{
	private static final String COLUMN_NAMES[] =
	{
		"Log Field Header",
		"Log Field Value (optional)",
		"Unit Type (optional)",
		"Deferral time (s)",
	};
	
	public FilterTableModel(Vector<Object[]> tableData) {
		super(tableData);
	}

	public boolean isCellEditable(int row, int col) {
		return true;
	}

	/**
	 * Columns 0-2 are text, while column 3, the deferral time, is Integer, matching the value the
	 * filters reader stores through Integer.decode.
	 */
	public Class getColumnClass(int c) {
		return (c <= 2 ? String.class : Integer.class);
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int columnIndex) {
		return COLUMN_NAMES[columnIndex];
	}
}
