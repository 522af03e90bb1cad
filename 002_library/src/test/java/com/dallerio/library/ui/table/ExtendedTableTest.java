package com.dallerio.library.ui.table;

import static org.junit.Assert.assertEquals;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * Column packing as the program's packed tables use it (the Group, log index and file tables):
 * packing on, AUTO_RESIZE_OFF. A second pack reuses the widths measured by the first, so each case
 * packs, changes the table, packs again and compares the widths with freshly measured ones.
 */
public class ExtendedTableTest {

	private static final Object[] COLUMNS = { "Name", "Id" };

	private static ExtendedTable packed(DefaultTableModel model) {
		ExtendedTable table = new ExtendedTable(model);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setPackColumns(true);
		table.packAllColumns();
		return table;
	}

	private static int width(ExtendedTable table, Object column) {
		return table.getColumn(column).getPreferredWidth();
	}

	@Test
	public void movedColumnsKeepTheirOwnWidths() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ExtendedTable table = packed(new DefaultTableModel(new Object[][] { { "Studio A gallery monitor", "7" } }, COLUMNS));
				int name = width(table, "Name");
				int id = width(table, "Id");

				// as a drag of the header puts the first column second
				table.getColumnModel().moveColumn(0, 1);
				table.packAllColumns();
				assertEquals(name, width(table, "Name"));
				assertEquals(id, width(table, "Id"));
			}
		});
	}

	@Test
	public void newDataOfTheSameShapeIsMeasuredAgain() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DefaultTableModel model = new DefaultTableModel(new Object[][] { { "A", "7" } }, COLUMNS);
				ExtendedTable table = packed(model);

				model.setDataVector(new Object[][] { { "Studio A gallery monitor", "0000:10:00 27" } }, COLUMNS);
				table.packAllColumns();
				ExtendedTable fresh = packed(model);
				assertEquals(width(fresh, "Name"), width(table, "Name"));
				assertEquals(width(fresh, "Id"), width(table, "Id"));
			}
		});
	}
}
