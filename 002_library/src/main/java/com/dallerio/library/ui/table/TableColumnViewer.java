package com.dallerio.library.ui.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * This class create a visual element which allows the user to pop up a menu 
 * from a table header right-click which shows all column names in the current
 * table; user can select any of these to remove columns from the current
 * display
 */
public class TableColumnViewer extends MouseAdapter implements ActionListener {
    private JTable table;

    // Components of the column selector popup
    private JPopupMenu popup;
    private HashMap<JCheckBoxMenuItem, TableColumn> menuItemColumnMap = null;
    private HashMap<TableColumn, JCheckBoxMenuItem> columnMenuItemMap = null;

    // Data structures to hold the additional columns
    private HashMap<TableColumn, Integer> columnIndexMap = new HashMap<TableColumn, Integer>();
    /**
     * Each column's view position at construction, sorted by position; used to order the menu and
     * to return a column to its old place.
     */
    private TreeMap<Integer, TableColumn> indexColumnMap = new TreeMap<Integer, TableColumn>();

    /**
     * Constructor
     * 
     * @param table The Swing JTable for which to manage the columns 
     */
    public TableColumnViewer (JTable table) {
        this.table = table;

        TableColumnModel tcm = table.getColumnModel();
        int nColumnCount = table.getColumnCount();

        // Taken once; columns added to the table later get no menu item.
        for (int i = 0; i < nColumnCount; ++i) {
            TableColumn column = tcm.getColumn(i);
            this.columnIndexMap.put(column, i);
            this.indexColumnMap.put(i, column);
        }

        // Listen for right-clicks on the JTableHeader so we may pop up the
        // viewer
        table.getTableHeader().addMouseListener(this);

        initPopupMenu ();
    }

    /**
     * ActionEvent handler - called by the menu items in the Show Columns menu
     */
    public void actionPerformed (ActionEvent e) {
        JCheckBoxMenuItem jcmenuitem = (JCheckBoxMenuItem)e.getSource(); 

        TableColumn column;
        if (null != (column = this.menuItemColumnMap.get(jcmenuitem))) {
            if (jcmenuitem.isSelected()) {
                // addColumn appends at the end, so the column is moved back to its original
                // position when that lies within the current count. E.g. A,B,C,D with B hidden is
                // A,C,D; showing B adds it at 3 and moves it to 1. With C and D hidden, showing D
                // leaves it at the end: A,B,D.
                table.addColumn(column);
                if (this.columnIndexMap.get(column).intValue() < table.getColumnCount())
                    table.moveColumn(table.getColumnCount()-1, this.columnIndexMap.get(column).intValue());
            } else {
                table.removeColumn(column);
            }
        }
    }

    /**
     * Set the column's visibility.
     * 
     * @param sColumnName Name of the column	 
     * @param visible Whether the column is visible or not
     */
     public void setColumnVisible(String sColumnName, boolean visible)
     {
          TableColumn tc = null;
          for (TableColumn column : this.indexColumnMap.values())
              if (tc == null && column.getIdentifier().equals(sColumnName))
                  tc = column;
          if (tc == null)
              tc = this.table.getColumn(sColumnName);
          JCheckBoxMenuItem item = this.columnMenuItemMap.get(tc);

          // Already in the requested state; returning here keeps a column from being added twice.
          if (item.isSelected() == visible)
              return;
          
          if ( visible ) {
              this.table.addColumn(tc);
              
              if (this.columnIndexMap.get(tc).intValue() < table.getColumnCount())
                  table.moveColumn(table.getColumnCount()-1, this.columnIndexMap.get(tc).intValue());
          }
          else
              table.removeColumn(tc);

          // setSelected fires no ActionEvent, so actionPerformed does not add or remove the column
          // a second time.
          item.setSelected(visible);
     }


    /**
     * MouseEvent handler solely to pop up the column selector
     */
    public void mouseClicked(MouseEvent e){
        // A right button press sets META_MASK, so a right-click on the header opens the menu.
        if ((e.getModifiers() & InputEvent.META_MASK) != 0 || e.isPopupTrigger())
            popup.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Method to initialize the JPopupMenu for this class. This method also
     * populates the show columns menu with the names of the columns in the
     * JTable
     */
    private void initPopupMenu () {
        this.popup = new JPopupMenu("Show Columns");
        this.menuItemColumnMap = new HashMap<JCheckBoxMenuItem, TableColumn>();
        this.columnMenuItemMap = new HashMap<TableColumn, JCheckBoxMenuItem>();

        // Iterate over the names of the columns in the table
        for (TableColumn column : this.indexColumnMap.values()) {
            // Every column needs a non-null header value here.
            String columnName = column.getHeaderValue().toString();
            JCheckBoxMenuItem jcmenuitem = new JCheckBoxMenuItem(columnName);
            jcmenuitem.setSelected(true); // default to all columns showing
            jcmenuitem.addActionListener(this);
            this.popup.add(jcmenuitem);
            this.menuItemColumnMap.put(jcmenuitem, column);
            this.columnMenuItemMap.put(column, jcmenuitem);
        }
   }
}
