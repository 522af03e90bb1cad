package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.library.ui.tree.AbstractTreeModel;

import java.util.HashMap;
import java.util.Stack;

import javax.swing.tree.TreePath;

/**
 * Tree model that caches each expanded node's children by absolute path. A node counts as expanded
 * exactly while childMap holds an entry for its path.
 */
public abstract class FileSystemModel extends AbstractTreeModel
{
    protected FileEntry root;
    protected HashMap<String, FileEntry[]> childMap = new HashMap<>();

    public FileSystemModel()
    {
    }


    @Override
    public Object getRoot()
    {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index)
    {
        if (parent == null)
            return -1;

        FileEntry p = (FileEntry) parent;

        FileEntry[] kids = childMap.get(p.getAbsolutePath());
        if (kids == null)
            return null;
        return kids[index];
    }

    /*
     * Returns the TreePath for the given TreeNode
     */
    protected TreePath getPathForNode(FileEntry node)
    {
        Stack stack = new Stack();
        stack.push(node);
        while (!node.isRoot())
        {
            node = node.getParent();
            if (node == null)
                break;
            stack.push(node);
        }

        FileEntry[] path = new FileEntry[stack.size()];
        for (int i = 0; i < path.length; i++)
            path[i] = (FileEntry) stack.pop();
        return new TreePath(path);
    }

    @Override
    public int getChildCount(Object parent)
    {
        FileEntry p = (FileEntry) parent;
        FileEntry[] kids = childMap.get(p.getAbsolutePath());
        if (kids == null)
            return 0;
        return kids.length;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        // The root is always expandable; drives and directories are too, even when they have no
        // children.
        if (node == root)
            return false;

        FileEntry f = (FileEntry) node;
        return !(f.isDrive() || f.isFloppyDrive() || f.isDirectory());
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        FileEntry p = (FileEntry) parent;
        FileEntry node = (FileEntry) child;

        FileEntry[] children = childMap.get(p.getAbsolutePath());
        if (children == null)
            return -1;
        for (int i = 0; i < children.length; i++)
        {
            // Matches by identity, so an equal but different FileEntry instance is not found and
            // gives -1.
            if (children[i] == node)
                return i;
        }

        return -1;
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    public void expand(FileEntry f)
    {
        if (f == null)
            return;

        FileEntry[] children = new FileEntry[0];
        try
        {
            children = f.getChildren();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return;
        }

        // Once children are cached this is a no-op; refresh clears the cache first so that the
        // children are fetched again.
        if (childMap.get(f.getAbsolutePath()) != null)
            return;

        childMap.put(f.getAbsolutePath(), children);

        for (int i = 0; i < children.length; i++)
            fireChildAdded(getPathForNode(f), i, children[i]);
    }

    public void collapse(FileEntry node)
    {
        FileEntry[] nodes = childMap.get(node.getAbsolutePath());
        if (nodes == null)
        {
            return;
        }

        TreePath path = getPathForNode(node);
        // Removal events go from the last index down so that each reported index is still valid
        // when its event fires.
        for (int i = nodes.length - 1; i >= 0; i--)
            fireChildRemoved(path, i, nodes[i]);

        childMap.remove(node.getAbsolutePath());
    }

    public void refresh(FileEntry node)
    {
        collapse(node);
        expand(node);
    }

}
