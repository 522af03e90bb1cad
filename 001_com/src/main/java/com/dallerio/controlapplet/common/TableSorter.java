package com.dallerio.controlapplet.common;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A table model that shows the rows of another model in sorted order. Clicking a column header
 * sorts by that column, ascending first and descending on the next click.
 */
public class TableSorter extends AbstractTableModel {
    private TableModel tableModel;
    private TableRowSorter<TableModel> rowSorter;

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        rowSorter = new TableRowSorter<TableModel>(tableModel);
        tableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Any change to the wrapped model is passed on as a whole new set of rows.
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    rowSorter.modelStructureChanged();
                    fireTableStructureChanged();
                } else {
                    rowSorter.allRowsChanged();
                    fireTableDataChanged();
                }
            }
        });
    }

    public void setTableHeader(JTableHeader tableHeader) {
        tableHeader.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = ((JTableHeader) e.getSource()).getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                if (viewColumn == -1) {
                    return;
                }
                rowSorter.toggleSortOrder(columnModel.getColumn(viewColumn).getModelIndex());
                fireTableDataChanged();
            }
        });
    }

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class<?> getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(rowSorter.convertRowIndexToModel(row), column);
    }
}
