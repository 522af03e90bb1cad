/*
 * Shows a list whose model elements are JCheckBox objects and uses each one as its own painted
 * cell. A mouse press toggles the box under the pointer. The model must hold only JCheckBox
 * instances, or the casts in the renderer and the listener fail.
 */
package com.dallerio.controlapplet.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class CheckBoxList extends JList {
    private static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public CheckBoxList() {
        setCellRenderer(new thisListCellRenderer());
        addMouseListener(new thisMouseListener());
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    // Handle mouse presses on the checkboxes
    private class thisMouseListener extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            int index = locationToIndex(e.getPoint());
            // locationToIndex returns -1 only when the list is empty, so a press below the last
            // row toggles the nearest row.
            if (index != -1) {
                JCheckBox checkbox = (JCheckBox) getModel().getElementAt(index);
                checkbox.setSelected(!checkbox.isSelected());
                // The box is not a live child of the list, so its new check state shows only after
                // the cell is rendered again.
                repaint();
            }
        }
    }

    private class thisListCellRenderer implements ListCellRenderer {
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
            JCheckBox checkbox = (JCheckBox) value;
            // Colours, font and enabled state are copied from the list on every paint, because the
            // same box object is reused as the cell.
            checkbox.setBackground(isSelected ? getSelectionBackground() : getBackground());
            checkbox.setForeground(isSelected ? getSelectionForeground() : getForeground());
            checkbox.setEnabled(isEnabled());
            checkbox.setFont(getFont());
            checkbox.setFocusPainted(false);
            checkbox.setBorderPainted(true);
            checkbox.setBorder(isSelected ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
            return checkbox;
        }
    }
}
