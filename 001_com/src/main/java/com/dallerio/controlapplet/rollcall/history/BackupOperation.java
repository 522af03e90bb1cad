/*
 * Records a backup operation in the unit history as a "backup" XML element. The element holds the
 * shared operation content from Operation plus an optional "backup_file" child built from a
 * BackupFile. The Element constructor rebuilds the object from such an element, and getElement
 * writes it back out.
 */
package com.dallerio.controlapplet.rollcall.history;

import com.dallerio.controlapplet.rollcall.backup.BackupFile;

import org.jdom.Element;

public class BackupOperation extends Operation {

    public static final String BACKUP_ELEMENT = "backup";
    private static final String BACKUP_FILE_ELEMENT = "backup_file";

    private BackupFile backupFile;


    /* Constructors */

    public BackupOperation() {
    }

    public BackupOperation(Element element) {
        super(element);
        // Without that child backupFile stays null, and getElement then leaves it out.
        if (element.getChild(BACKUP_FILE_ELEMENT) != null)
            backupFile = new BackupFile(element.getChild(BACKUP_FILE_ELEMENT));
    }


    /* Operation methods */

    @Override
    public Element getElement() {
        Element element = new Element(BACKUP_ELEMENT);

        addOperationContent(element);

        if (backupFile != null)
            element.addContent(backupFile.getElement());
        return element;
    }


    /* Getters and setters */

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(BackupFile backupFile) {
        this.backupFile = backupFile;
    }

}
