package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.library.ui.treetable.TTree;
import com.dallerio.library.ui.treetable.TreeTableModel;

import javax.swing.tree.TreePath;

/**
 * Table model whose rows are the tree's currently visible rows, so expanding or collapsing a node
 * changes the row count.
 */
public class FileTreeTableModel extends TreeTableModel
{
    /**
     * cNames and cTypes are indexed by column and must stay in step; column 0 is the tree column.
     */
    protected static String[] cNames =
    {
        "Name", "Size", "Modified"
    };
    protected static Class[] cTypes =
    {
        TTree.class, Long.class, String.class
    };

    public FileTreeTableModel(TTree tree)
    {
        super(tree);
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
        FileEntry fsn = nodeForRow(row);
        if (fsn == null)
            return null;
        switch (column)
        {
            case 0:
                return fsn.getFilename();
            case 1:
                // Size and Modified are filled only for files; drives and directories show empty
                // cells.
                if (fsn.isFile())
                    return fsn.getFileSize();
                return null;
            case 2:
                if (fsn.isFile())
                    return fsn.getElapsedTimeAsString();
                return null;
            default:
                return null;
        }

    }

    public int getRowCount()
    {
        if (tree == null)
            return 0;
        else
            return tree.getRowCount();
    }

    protected FileEntry nodeForRow(int row)
    {
        // A row the tree cannot map to a path gives null, which getValueAt turns into an empty
        // cell.
        TreePath treePath = tree.getPathForRow(row);
        if (treePath == null)
            return null;

        return (FileEntry) treePath.getLastPathComponent();
    }
}
