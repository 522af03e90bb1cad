package TormeZo.table;

import java.util.Vector;

public class PollingTableModel extends MyTableModel
{
	private static final String COLUMN_NAMES[] =
	{
		"RC Address",
		"Unit Type",
		"Unit Name",
	};

	public PollingTableModel(Vector<Object[]> tableData) {
		super(tableData);
	}


	public boolean isCellEditable(int row, int col) 
	{
		// only rc adrress is editable has to be primary key for database comparison
		return (col == 0 ? true : false); 
	}


	public Class getColumnClass(int c) {
		return String.class;
	}

	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int columnIndex) {
		return COLUMN_NAMES[columnIndex];
	}
}
