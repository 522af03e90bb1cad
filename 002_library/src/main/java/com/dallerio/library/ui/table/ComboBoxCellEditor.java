package com.dallerio.library.ui.table;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

/**
 * Edits a cell whose value is itself a combo box (as ComboBoxCellRenderer shows it): the cell's own
 * combo is shown, editing stops when its popup closes, and the combo stays the cell's value.
 */
public class ComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor, PopupMenuListener {

	private Object value;

	public ComboBoxCellEditor() {
		super();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBackground(table.getSelectionBackground());
		if (!(value instanceof JComboBox)) return panel;

		JComboBox combo = (JComboBox)value;
		combo.removePopupMenuListener(this);
		combo.addPopupMenuListener(this);
		panel.add(Box.createHorizontalStrut(2));
		panel.add(combo);
		panel.add(Box.createHorizontalStrut(2));
		return panel;
	}

	public Object getCellEditorValue() {
		return value;
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// nothing to do here
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		stopCellEditing();
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
		stopCellEditing();
	}
}
