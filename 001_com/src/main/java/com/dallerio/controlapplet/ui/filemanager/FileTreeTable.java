package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.library.ui.dragdrop.Draggable;
import com.dallerio.library.ui.treetable.TreeTable;

import java.awt.Point;
import java.awt.datatransfer.Transferable;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;

/**
 * Tree table for a FileTree; all drag and drop calls are passed straight to that tree, while the
 * table is the component registered with the glass pane.
 */
public class FileTreeTable extends TreeTable implements Draggable
{
    private FileTree tree;

    public FileTreeTable(final FileTree tree)
    {
        super(tree);
        this.tree = tree;
        allowDragSelection = false;

        setColumnSelectionAllowed(false);
        // Columns keep their order so the tree column stays first.
        getTableHeader().setReorderingAllowed(false);

        setShowGrid(false);
        setDragSelection(false);

        setColumnClassAlignment(String.class, SwingConstants.LEFT);
        setColumnClassAlignment(Long.class, SwingConstants.LEFT);

        // Tooltips are turned off for both the rows and the header.
        ToolTipManager.sharedInstance().unregisterComponent(this);
        ToolTipManager.sharedInstance().unregisterComponent(getTableHeader());
    }

    @Override
    public boolean canExport()
    {
        return tree.canExport();
    }

    @Override
    public ImageIcon getDragIcon()
    {
        return tree.getDragIcon();
    }

    @Override
    public Transferable getTransferable()
    {
        return tree.getTransferable();
    }

    @Override
    public boolean canImport(final Transferable transferrable, final Point point)
    {
        return tree.canImport(transferrable, point);
    }

    @Override
    public boolean importData(final Transferable transferrable, final Point point)
    {
        return tree.importData(transferrable, point);
    }

    @Override
    public void notifyDragStarted()
    {
        tree.notifyDragStarted();
    }

    @Override
    public void notifyDragStopped()
    {
        tree.notifyDragStopped();
    }
}
