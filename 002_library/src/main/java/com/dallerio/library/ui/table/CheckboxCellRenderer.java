/*
 * Shows a cell whose value is itself a JCheckBox, putting that very component, centred by glue, on
 * a panel coloured like the superclass's rendering of the cell.
 */
package com.dallerio.library.ui.table;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;

public class CheckboxCellRenderer extends StripedRenderer {

	public CheckboxCellRenderer() {
		super();
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBackground(component.getBackground());
		panel.setForeground(component.getForeground());

		if (value == null) return panel;

		// Any non-null value must be a JCheckBox or this cast throws ClassCastException. The
		// component's own enabled state is changed to match the cell's editability.
		JCheckBox box = (JCheckBox)value;
		box.setEnabled(table.isCellEditable(row, column));

		panel.add(Box.createHorizontalGlue());
		panel.add(box);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}
}
