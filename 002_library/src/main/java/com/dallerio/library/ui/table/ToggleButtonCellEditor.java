package com.dallerio.library.ui.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;

/**
 * Edits a cell whose value is itself a check box or radio button (as CheckboxCellRenderer and
 * RadioButtonCellRenderer show it): a click toggles the button, and the button is the cell's value.
 */
public class ToggleButtonCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

	private JToggleButton button;

	public ToggleButtonCellEditor() {
		super();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());

		button = (JToggleButton)value;
		if (button == null) return panel;

		button.removeActionListener(this);
		button.addActionListener(this);
		panel.add(Box.createHorizontalGlue());
		panel.add(button);
		panel.add(Box.createHorizontalGlue());
		return panel;
	}

	public Object getCellEditorValue() {
		return button;
	}

	public void actionPerformed(ActionEvent e) {
		stopCellEditing();
	}
}
