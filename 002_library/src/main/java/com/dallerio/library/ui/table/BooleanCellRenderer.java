/*
 * Draws a Boolean cell as a check box centred by glue on a panel that copies the colours the
 * superclass chose for the cell. A null value gets the bare coloured panel with no box, so the
 * cell looks blank.
 */
package com.dallerio.library.ui.table;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;

public class BooleanCellRenderer extends StripedRenderer {

	public BooleanCellRenderer() {
		super();
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBackground(component.getBackground());
		panel.setForeground(component.getForeground());

		if (value == null) return panel;

		JCheckBox box = new JCheckBox();
		box.setSelected((Boolean)value);
		// The box is greyed out whenever the table reports the cell as not editable.
		box.setEnabled(table.isCellEditable(row, column));

		panel.add(Box.createHorizontalGlue());
		panel.add(box);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}
}
