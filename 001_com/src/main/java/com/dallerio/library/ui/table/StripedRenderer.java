/*
 * Renders a table cell with alternating row backgrounds, a translucent highlight on the row under
 * the pointer, and the column alignment from ExtendedTable. Striping, hover and alignment apply
 * only when the table is an ExtendedTable. Selected cells keep the selection background that the
 * superclass sets and take the selection foreground.
 */
package com.dallerio.library.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

public class StripedRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// The same component is reused for every cell, so both colours are reset before striping
		// changes them.
		if (!isSelected) {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
			if (table instanceof ExtendedTable && row % 2 != 0) {
				setBackground(((ExtendedTable) table).getStripeColor());
			}
			// The pointer is re-read here and compared with this cell's row; both are converted to
			// model indexes when view and model row counts differ. The highlight is the selection
			// background at alpha 128. Any exception leaves the striped colours as they are.
			if (table instanceof ExtendedTable && ((ExtendedTable)table).isMouseOver()) {
				// if row matches mouseoverRow add lightness etc.
				try {
					Point pos = MouseInfo.getPointerInfo().getLocation();
					SwingUtilities.convertPointFromScreen(pos, table);
					int rowAtPoint = table.rowAtPoint(pos);
					if (table.getRowCount() != table.getModel().getRowCount()) {
						rowAtPoint = table.convertRowIndexToModel(rowAtPoint);
						row = table.convertRowIndexToModel(row);
					}
					if (row == rowAtPoint) {
						int r = table.getSelectionBackground().getRed();
						int g = table.getSelectionBackground().getGreen();
						int b = table.getSelectionBackground().getBlue();
						setBackground(new Color(r, g, b, 128));
						setForeground(table.getSelectionForeground());
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		} else {
			setForeground(table.getSelectionForeground());
		}
		// Alignment is applied to selected and unselected cells alike.
		if (table instanceof ExtendedTable) {
			setHorizontalAlignment(((ExtendedTable)table).getColumnAlignment(column));
		}
		return this;
	}
}
