/*
 * Base Swing table model over a Vector of Object[] rows held by reference, so edits made through
 * the table change the caller's vector directly. Subclasses supply column names, classes and
 * editability. Each mutator changes the vector first and then fires the matching table event so
 * views repaint.
 */
package TormeZo.table;

import com.dallerio.library.ui.table.StripedRenderer;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

public abstract class MyTableModel extends AbstractTableModel 
{
	Vector<Object[]> tableData;


	public MyTableModel(Vector<Object[]> tableData) 
	{
		this.tableData = tableData;
	}


	public void setColumnAlignment(JTable table) 
	{
		DefaultTableCellRenderer renderer = null;
		TableColumnModel columnModel = table.getColumnModel();

		// Each column gets its own new left-aligned striped renderer.
		for (int loop = 0; loop < table.getColumnCount(); loop++) 
		{
			renderer = new StripedRenderer();
			renderer.setHorizontalAlignment(SwingConstants.LEFT);
			columnModel.getColumn(loop).setCellRenderer(renderer);
		}
	}	

	public int getRowCount() {
		return tableData.size();
	}

	public Object getValueAt(int aRow, int aColumn) 
	{
		// A row past the end reads as null instead of throwing; the column index is not checked.
		if (aRow >= tableData.size()) {
			return null;
		}
		return tableData.get(aRow)[aColumn];
	}

	public void setValueAt(Object value, int row, int col) 
	{
		if (row >= tableData.size()) {
			return;
		}
		tableData.get(row)[col] = value;
		
		fireTableRowsUpdated(row, row);
	}

/**
 * Insert a row at the index specified
 */
	public void insertRow(int index, Object[] values) {
		// Vector.add throws if index lies outside 0..size.
		tableData.add(index, values);
		
		fireTableRowsInserted(index, index);
	}

/**
 * Remove the rows specified
 */
	public void removeRows(int[] rowsToBeRemoved) 
	{
		// Indices refer to rows as they were before any removal, so after each delete the later
		// pending indices above it drop by one. For {2, 5}, row 2 goes and 5 becomes 4, which is
		// the old row 5. The caller's array is changed in place.
		for (int i = 0; i < rowsToBeRemoved.length; i++) 
		{
			int index = rowsToBeRemoved[i];
			tableData.removeElementAt(index);
				
				// We've just removed a row, adjust the other pending deletions to account for it...
			for (int j = i + 1; j < rowsToBeRemoved.length; j++) 
			{
				if(rowsToBeRemoved[j] > index) {
					rowsToBeRemoved[j]--; //Deletion
				}
			}
		}

		// A single full-data event follows because row positions have shifted.
		fireTableDataChanged();
	}


	public void removeAllRows() 
	{
		tableData.clear();
		fireTableDataChanged();
	}
}
