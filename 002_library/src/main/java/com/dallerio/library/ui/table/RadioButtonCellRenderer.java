/*
 * Renders a cell whose value is itself a JRadioButton, centered between horizontal glue on a new
 * panel that uses the striped renderer's colors. A null value gives an empty colored panel. The
 * button is enabled only when the table reports the cell as editable.
 */
package com.dallerio.library.ui.table;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;

public class RadioButtonCellRenderer extends StripedRenderer
{
   @Override
   public Component getTableCellRendererComponent(final JTable table,
                                                  final Object  value,
                                                  final boolean isSelected,
                                                  final boolean hasFocus,
                                                  final int     row,
                                                  final int     column)
   {
       Component retVal = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
       // A fresh panel is built on every call.
       JPanel panel = new JPanel();
       panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
       panel.setBackground(retVal.getBackground());
       panel.setForeground(retVal.getForeground());

       if (value == null)
           return panel;

       // The model holds the button itself, so each paint adds that same instance to a new panel,
       // which takes it out of its previous parent.
       JRadioButton cb = (JRadioButton) value;
       cb.setEnabled(table.isCellEditable(row, column));
       panel.add(Box.createHorizontalGlue());
       panel.add(cb);
       panel.add(Box.createHorizontalGlue());
       return panel;
   }
}
