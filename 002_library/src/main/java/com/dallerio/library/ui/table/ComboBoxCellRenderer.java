/*
 * Draws a cell as a combo box with 2-pixel struts on each side, on a panel coloured like the
 * superclass's rendering. A String[] value fills the one shared ExtendedComboBox, and a JComboBox
 * value is shown itself. Any other value shows the shared box with the model it last received.
 */
package com.dallerio.library.ui.table;

import com.dallerio.library.ui.combobox.ExtendedComboBox;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;

public class ComboBoxCellRenderer extends StripedRenderer {

    /**
     * One combo box is reused for every String[] cell, and each call replaces its model.
     */
    private JComboBox combo = new ExtendedComboBox();

    public ComboBoxCellRenderer() {
        super();
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // A null value returns the superclass's component itself rather than a panel.
        if (value == null) return component;

        JPanel panel = new JPanel();
        panel.setOpaque(true);
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.setBackground(component.getBackground());
        panel.setForeground(component.getForeground());

        JComboBox cellCombo = combo;
        if (value instanceof String[]) {
            combo.setModel(new DefaultComboBoxModel((String[])value));
        } else if (value instanceof JComboBox) {
            cellCombo = (JComboBox)value;
        }

        panel.add(Box.createHorizontalStrut(2));
        panel.add(cellCombo);
        panel.add(Box.createHorizontalStrut(2));

        return panel;
    }
}
