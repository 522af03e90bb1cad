package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.library.ui.table.SortableTable;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Sortable table of file entries with a right-click menu that copies the whole table to the
 * clipboard.
 */
public class FileTable extends SortableTable
{
    public FileTable()
    {
        super();
        setColumnClassAlignment(Long.class, SwingConstants.LEFT);
        // With auto-resize off, the packed column widths are kept and the table scrolls sideways
        // instead of squeezing columns.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setPackColumns(true);
        addMouseListener(new PopupListener(new PopupMenu()));
    }

    private class PopupMenu extends JPopupMenu
    {
        public PopupMenu()
        {
            super();
            JMenuItem mi_copy = new JMenuItem("Copy Table");
            mi_copy.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The table is copied as text with tab-separated columns.
                    StringSelection s = new StringSelection(toFormattedString('\t'));
                    Clipboard sc = Toolkit.getDefaultToolkit().getSystemClipboard();
                    try
                    {
                        // Any clipboard error is ignored, so the copy silently does nothing.
                        sc.setContents(s, null);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            });
            add(mi_copy);
        }
    }

    private class PopupListener extends MouseAdapter
    {
        JPopupMenu popup;

        PopupListener(JPopupMenu popupMenu)
        {
            popup = popupMenu;
        }

        /**
         * Both press and release are checked because platforms differ in which of the two is the
         * popup trigger.
         */
        public void mousePressed(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                int rowAtPoint = rowAtPoint(new Point(e.getX(), e.getY()));
                // Right-clicking an unselected row selects only that row; right-clicking inside
                // the current selection keeps a multi-row selection.
                if (!isRowSelected(rowAtPoint))
                    setRowSelectionInterval(rowAtPoint, rowAtPoint);
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
