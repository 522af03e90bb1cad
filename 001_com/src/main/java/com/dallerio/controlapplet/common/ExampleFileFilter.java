package com.dallerio.controlapplet.common;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files with one of its extensions, compared
 * without regard to case.
 */
public class ExampleFileFilter extends FileFilter {
    private ArrayList<String> extensions = new ArrayList<String>();
    private String description;

    public ExampleFileFilter() {
    }

    /**
     * The extension is given without its dot, e.g. "zip".
     */
    public void addExtension(String extension) {
        extensions.add(extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && extensions.contains(name.substring(dot + 1).toLowerCase());
    }

    /**
     * The description followed by the extensions, e.g. "Backup File (*.rct)".
     */
    public String getDescription() {
        StringBuilder list = new StringBuilder();
        for (String extension : extensions) {
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append("*.").append(extension);
        }
        return description == null ? list.toString() : description + " (" + list + ")";
    }
}
