/*
 * A table whose header clicks build a multi-column sort. Each click moves a column through
 * ascending, descending and unsorted, and a Control-click adds the column to the current sort
 * instead of replacing it. The inner SortManager keeps the ordered sort keys by model column.
 * MouseHandler updates those keys and pushes them to the auto-created row sorter, and
 * SortableHeaderRenderer reads them back to draw an Arrow that shrinks with the column's priority.
 * Every constructor ends in initialize, so the listener, renderer and sorter are always installed.
 */
package com.dallerio.library.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SortableTable extends ExtendedTable {
    /**
     * Source of the header arrows; sort keys set directly on the row sorter are not recorded here.
     */
    private SortManager sortManager = new SortManager();
    
    public SortableTable() {
        super();
        initialize();
    }

    public SortableTable(TableModel dm) {
        super(dm);
        initialize();
    }

    public SortableTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
        initialize();
    }

    public SortableTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
        initialize();
    }

    public SortableTable(int numRows, int numColumns) {
        super(numRows, numColumns);
        initialize();
    }

    public SortableTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
        initialize();
    }

    public SortableTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
        initialize();
    }

    /**
     * Wraps whatever header renderer is installed at this point, then has the table create its own
     * row sorter.
     */
    private void initialize() {
        setSortableTableHeader();
        setAutoCreateRowSorter(true);
    }

    /**
     * Clears both the manager and the sorter; passing null makes the row sorter unsorted.
     */
    public void cancelSorting() {
        sortManager.clear();
        getRowSorter().setSortKeys(null);        
    }

    private void setSortableTableHeader() {
        tableHeader.addMouseListener(new MouseHandler());
        tableHeader.setDefaultRenderer(new SortableHeaderRenderer(tableHeader.getDefaultRenderer()));
    }

    private class MouseHandler extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Meta and popup-trigger clicks are skipped, the same test TableColumnViewer uses to
            // show its column menu.
            if ((e.getModifiers() & InputEvent.META_MASK) != 0 || e.isPopupTrigger())
                return;

            JTableHeader h = (JTableHeader) e.getSource();
            TableColumnModel columnModel = h.getColumnModel();
            // Gives a view column index, or -1 when the click is past the last column.
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());

            // Clicked outside of any column
            if (viewColumn == -1)
                return;

            // Sort keys refer to model columns, so the view index is converted first.
            int column = columnModel.getColumn(viewColumn).getModelIndex();
            
            if (column == -1)
                return;

            boolean isControl = e.isControlDown();

            // Trace: a click on A gives [A asc]; Control-click on B gives [A asc, B asc]; B again
            // gives [A asc, B desc]; B again gives [A asc]; a plain click on C gives [C asc]. A
            // plain click on an already sorted column keeps the other columns.
            SortKey key = sortManager.getSortKey(column);
            if (key == null) {
                // If not sorted at all, then sort ascending and clear out any other columns (if no Control)
                if (!isControl)
                    sortManager.clear();

                sortManager.addColumn(column, SortOrder.ASCENDING);
            } else if (key.getSortOrder() == SortOrder.ASCENDING) {
                // If sorted ascending, then sort descending
                sortManager.updateColumn(column, SortOrder.DESCENDING);
            } else {
                // If sorted descending, then remove from sort order
                sortManager.removeColumn(column);
            }
            
            getRowSorter().setSortKeys(sortManager.getSortKeys());
        }
    }

    /**
     * Decorates the original header renderer and only adds the sort icon to what it returns.
     */
    private class SortableHeaderRenderer extends DefaultTableCellRenderer {
        private TableCellRenderer tableCellRenderer;

        public SortableHeaderRenderer(TableCellRenderer tableCellRenderer) {
            this.tableCellRenderer = tableCellRenderer;
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            Component c = tableCellRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            
            // Only label-based header components get an arrow; text position LEFT puts the icon to
            // the right of the text.
            if (c instanceof JLabel) {
                JLabel l = (JLabel) c;
                l.setHorizontalTextPosition(JLabel.LEFT);
                int modelColumn = table.convertColumnIndexToModel(column);
                // The label's font size sets the arrow's size.
                l.setIcon(getHeaderRendererIcon(modelColumn, l.getFont().getSize()));
            }
            
            return c;
        }
    }

    /**
     * Returns null for an unsorted column, so setIcon clears any arrow left on the reused label.
     * Subclasses may override it.
     */
    protected Icon getHeaderRendererIcon(int column, int size) {
        Icon retVal = null;
        SortKey key = sortManager.getSortKey(column);
        
        if (key != null) {
            SortOrder order = key.getSortOrder();
            
            if (order != SortOrder.UNSORTED)
                retVal = new Arrow(order == SortOrder.DESCENDING, size, sortManager.getColumnPriority(column));
        }
        
        return retVal;
    }

    /**
     * Draws a triangle from single lines, using darker and brighter shades of the component
     * background.
     */
    private static class Arrow implements Icon {
        private boolean descending;
        private int size;
        private int priority;

        public Arrow(boolean descending, int size, int priority) {
            this.descending = descending;
            this.size = size;
            this.priority = priority;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color color = c == null ? Color.GRAY : c.getBackground();
            // In a compound sort, make each successive triangle 20% smaller than the previous one.
            int dx = (int) (size / 2 * Math.pow(0.8, priority));
            // A positive dy puts the apex below the base (pointing down); a negative dy puts it
            // above.
            int dy = descending ? dx : -dx;
            // Align icon (roughly) with font baseline.
            y = y + 5 * size / 6 + (descending ? -dy : 0);
            // Each diagonal is drawn twice, one pixel apart in the direction the arrow points, so
            // it is two pixels thick.
            int shift = descending ? 1 : -1;
            // Draws relative to the icon origin; the translation is undone at the end so later
            // painting is not offset.
            g.translate(x, y);

            // Left diagonal.
            g.setColor(color.darker());
            g.drawLine(dx / 2, dy, 0, 0);
            g.drawLine(dx / 2, dy + shift, 0, shift);

            // Right diagonal.
            g.setColor(color.brighter());
            g.drawLine(dx / 2, dy, dx, 0);
            g.drawLine(dx / 2, dy + shift, dx, shift);

            // Horizontal line.
            if (descending) {
                g.setColor(color.darker().darker());
            } else {
                g.setColor(color.brighter().brighter());
            }
            g.drawLine(dx, 0, 0, 0);

            g.setColor(color);
            g.translate(-x, -y);
        }

        /**
         * Reports a square of the full size, even when the drawn width dx is smaller.
         */
        public int getIconWidth() {
            return size;
        }

        public int getIconHeight() {
            return size;
        }
    }

    /**
     * List order is sort priority, with index 0 the primary key; addColumn keeps at most one key
     * per column.
     */
    private class SortManager {
        private ArrayList<SortKey> sortedColumns = new ArrayList<SortKey>();
        
        void addColumn(int column, SortOrder order) {
            if (null == getSortKey(column))
                sortedColumns.add(new SortKey(column, order));
        }

        void removeColumn(int column) {
            SortKey key = getSortKey(column);
            if (key != null)
                sortedColumns.remove(key);
        }

        /**
         * Replaces the key at the same index, so the column keeps its priority.
         */
        void updateColumn(int column, SortOrder order) {
            for (int i = 0; i < sortedColumns.size(); i++)
                if (sortedColumns.get(i).getColumn() == column) {
                    sortedColumns.remove(i);
                    sortedColumns.add(i, new SortKey(column, order));
                    break;
                }
        }

        /**
         * Returns -1 when the column is not sorted; arrows are only created for columns that have
         * a key.
         */
        int getColumnPriority(int column) {
            for (int i = 0; i < sortedColumns.size(); i++)
                if (sortedColumns.get(i).getColumn() == column)
                    return i;

            return -1;
        }

        void clear() {
            sortedColumns.clear();
        }

        /**
         * Returns the live list, not a copy.
         */
        List<SortKey> getSortKeys() {
            return sortedColumns;
        }

        SortKey getSortKey(int column) {
            for (SortKey key : sortedColumns)
                if (key.getColumn() == column)
                    return key;

            return null;
        }
    }
}
