/*
 * Builds a tree model whose synthetic root holds either every file system root or one chosen path.
 * Each child's parent is set to the root, and the root is expanded before the constructor returns.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.library.io.ExtendedFile;

import java.io.File;

public class LocalFileSystemModel extends FileSystemModel {

    public LocalFileSystemModel() {
        root = new RootFileEntry();
        FileEntry[] list = null;
        File[] files = File.listRoots();
        if (files.length == 0) {
            // No roots reported; fall back to the C: drive
            list = new FileEntry[1];
            list[0] = new LocalFileEntry(new ExtendedFile("c:/"));
            list[0].setParent(root);
        } else {
            list = new FileEntry[files.length];
            for (int i = 0; i < files.length; i++) {
                list[i] = new LocalFileEntry(files[i]);
                list[i].setParent(root);
            }
        }
        ((RootFileEntry)root).setChildren(list);
        expand(root);
    }

    /**
     * The path is not checked before it becomes the root's only child.
     */
    public LocalFileSystemModel(String path) {
        root = new RootFileEntry();
        FileEntry[] list = new FileEntry[1];
        list[0] = new LocalFileEntry(new ExtendedFile(path));
        list[0].setParent(root);
        ((RootFileEntry)root).setChildren(list);
        expand(root);
    }

}
