package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.library.ui.treetable.TTree;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Flat table model over a list of file entries.
 */
public class FileTableModel extends AbstractTableModel
{
    /**
     * cNames and cTypes are indexed by column and must stay the same length and order.
     */
    protected static String[] cNames =
    {
        "Name", "Size", "Modified", "Type", "Path"
    };
    protected static Class[] cTypes =
    {
        TTree.class, Long.class, String.class, String.class, String.class
    };

    ArrayList<FileEntry> files;

    public FileTableModel(ArrayList<FileEntry> entries)
    {
        files = new ArrayList<>();
        // The caller's list is kept as given, so later changes to that list appear in the table.
        files = entries;
    }

    public int getColumnCount()
    {
        return cNames.length;
    }

    public String getColumnName(int column)
    {
        return cNames[column];
    }

    public Class getColumnClass(int column)
    {
        return cTypes[column];
    }

    public Object getValueAt(int row, int column)
    {
        // Rows outside the list, and null entries, give empty cells.
        if (row < 0 || row >= files.size())
            return null;

        FileEntry fsn = files.get(row);
        if (fsn == null)
            return null;

        switch (column)
        {
            case 0:
                return fsn.getFilename();
            case 1:
                if (fsn.isFile())
                    return fsn.getFileSize();
                return null;
            case 2:
                if (fsn.isFile())
                    return fsn.getElapsedTimeAsString();
                return null;
            case 3:
                // The extension keeps its dot and is taken from the last '.' in the full path,
                // e.g. "C:\dir\a.txt" gives ".txt"; with no dot the value is "".
                int ix_extensionpt = fsn.getAbsolutePath().lastIndexOf(".");
                return (ix_extensionpt >= 0) ? fsn.getAbsolutePath().substring(ix_extensionpt) : "";
            case 4:
                // Keeps the text from the first backslash up to the last one, e.g.
                // "C:\dir\sub\a.txt" gives "\dir\sub".
                int left = fsn.getAbsolutePath().indexOf("\\");
                int right = fsn.getAbsolutePath().lastIndexOf("\\");
                return fsn.getAbsolutePath().substring(left, right);
            default:
                return null;
        }

    }

    public int getRowCount()
    {
        if (files == null)
            return 0;
        else
            return files.size();
    }
}
