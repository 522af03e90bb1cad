/*
 * Base renderer that lets DefaultTableCellRenderer set the text, then applies extra styling only
 * when Utils.isSnellLookAndFeel is true. Unselected cells get table colors, alternating stripes
 * and a half-transparent selection tint on the row under the mouse, and every cell gets the
 * table's column alignment. The other renderers here call it first and copy its colors.
 */
package com.dallerio.library.ui.table;

import com.dallerio.library.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

public class StripedRenderer extends DefaultTableCellRenderer
{
   @Override
   public Component getTableCellRendererComponent(final JTable table,
                                                  final Object value,
                                                  final boolean isSelected,
                                                  final boolean hasFocus,
                                                  final int row,
                                                  final int column)
   {
       super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

       // Under any other look and feel the default rendering is returned with no stripes, hover
       // tint or alignment.
       if (!Utils.isSnellLookAndFeel()) {
           return this;
       }

       if (!isSelected)
       {
           this.setForeground(table.getForeground());
           this.setBackground(table.getBackground());

           // row is a view index, so stripes stay alternating after sorting.
           if (table instanceof ExtendedTable && row % 2 != 0)
               this.setBackground(((ExtendedTable) table).getStripeColor());

           if (table instanceof ExtendedTable && ((ExtendedTable)table).isMouseOver()) {
               try {
                   // Reads the live pointer position from the screen and converts it into table
                   // coordinates. Any exception in this block leaves the stripe colors in place.
                   Point p = MouseInfo.getPointerInfo().getLocation();

                   SwingUtilities.convertPointFromScreen(p, table);

                   int viewRow = table.rowAtPoint(p);

                   // When row counts differ, both the hovered row and the painted row are compared
                   // as model indices; otherwise both stay view indices.
                   if (table.getRowCount() != table.getModel().getRowCount())
                       viewRow = table.convertRowIndexToModel(viewRow);

                   if ((table.getRowCount() != table.getModel().getRowCount()
                           ? table.convertRowIndexToModel(row) : row) == viewRow) {
                       int red = table.getSelectionBackground().getRed();
                       int green = table.getSelectionBackground().getGreen();
                       int blue = table.getSelectionBackground().getBlue();
                       // Alpha 128 of 255 makes the selection color about half transparent over
                       // the table.
                       this.setBackground(new Color(red, green, blue, 128));
                       this.setForeground(table.getSelectionForeground());
                   }
               } catch(Exception ignored) {}
           }
       }
       else {
           // Selected cells keep the background the default renderer set and only take the
           // selection foreground.
           this.setForeground(table.getSelectionForeground());
       }

       // Applies to selected and unselected cells alike.
       if (table instanceof ExtendedTable)
           this.setHorizontalAlignment(((ExtendedTable)table).getColumnAlignment(column));

       return this;
   }
}
