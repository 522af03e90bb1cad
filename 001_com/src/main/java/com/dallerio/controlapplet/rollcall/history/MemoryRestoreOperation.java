package com.dallerio.controlapplet.rollcall.history;

import com.dallerio.controlapplet.rollcall.backup.BackupFile;

import org.jdom.Element;

public class MemoryRestoreOperation extends Operation
{
	public MemoryRestoreOperation()
	{
		super();
	}
	
	/**
	 * The "restart" child must be present, or getValue() fails on a null element.
	 */
	public MemoryRestoreOperation(Element element)
	{
		super(element);
		
		// Get an generic information on this restore
		Element restart = element.getChild(RESTART_ELEMENT);
		// The check ignores case, so "TRUE" and "True" count as true and any other text counts as
		// false.
		restartRequired = restart.getValue().toLowerCase().equals("true");
		
		// Get the description details for this restore
		{
			// get the backup file element
			Element backupElement = element.getChild(BACKUP_FILE_ELEMENT);
			// The backup file is optional and stays null when the child is absent.
			if (backupElement != null)
			{
				backupFile = new BackupFile(backupElement);
			}
		}
	}
	
    /**
     * The restart flag is always written as "true" or "false", so the constructor can read it
     * back.
     */
    public Element getElement()
    {
    	// Create an element to describe the restore
    	Element restoreElement = new Element(RESTORE_ELEMENT);
    	
    	// Add the generic restore elements
    	addOperationContent(restoreElement);
    	Element restart = new Element(RESTART_ELEMENT).setText(restartRequired ? "true" : "false");
    	restoreElement.addContent(restart);
    	
    	// If this restore includes description add that info
    	if (backupFile != null)
    	{
    		restoreElement.addContent(backupFile.getElement());
    	}
    	
    	return restoreElement;
    }

	public boolean getRestartRequired()
	{
		return (restartRequired);
	}

	public void setRestartRequired(boolean state)
	{
		restartRequired = state;
	}
	
	public BackupFile getBackupFile()
	{
		return(backupFile);
	}
	
	public void setBackupFile(BackupFile file)
	{
		backupFile = file;
	}
    
    public static final String RESTORE_ELEMENT = "restore_plus";

    private static final String BACKUP_FILE_ELEMENT = "backup_file";
    
    protected static final String RESTART_ELEMENT = "restart";
    
    protected boolean restartRequired;
    
    protected BackupFile backupFile;
}
