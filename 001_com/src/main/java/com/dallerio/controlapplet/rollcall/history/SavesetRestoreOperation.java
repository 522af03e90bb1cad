/*
 * Records a saveset restore: the shared operation fields plus the user level, the number of
 * savesets restored and an optional backup file description. These are converted to and from a
 * "restore" element. The element constructor reads them after Operation's fields, and getElement
 * writes them after addOperationContent.
 */
package com.dallerio.controlapplet.rollcall.history;

import com.dallerio.controlapplet.rollcall.backup.BackupFile;

import org.jdom.Element;

public class SavesetRestoreOperation extends Operation
{
	public SavesetRestoreOperation()
	{
		super();
	}
	
	public SavesetRestoreOperation(Element element)
	{
		super(element);
		
		// Get an generic information on this restore
		Element userLevelElement = element.getChild(USERLEVEL_ELEMENT);
		// user_level and savesets_restored are required: a missing child or non-numeric value
		// throws. Unlike Operation's result code, there is no default.
		userLevel = Integer.parseInt(userLevelElement.getValue());
		
		Element savesetsRestoredElement = element.getChild(SAVESETS_RESTORED_ELEMENT);
		savesetsRestored = Integer.parseInt(savesetsRestoredElement.getValue());
		
		// Get the description details for this restore
		{
			// get the backup file element
			Element backupElement = element.getChild(BACKUP_FILE_ELEMENT);
			// The backup file is optional. When it is absent, backupFile stays null and getElement
			// omits it.
			if (backupElement != null)
			{
				backupFile = new BackupFile(backupElement);
			}
		}
	}
	
    public Element getElement()
    {
    	// Create an element to describe the restore
    	Element restoreElement = new Element(RESTORE_ELEMENT);
    	
    	// Add the generic restore elements
    	addOperationContent(restoreElement);
    	Element userLevelElement = new Element(USERLEVEL_ELEMENT).setText(String.valueOf(userLevel));
    	restoreElement.addContent(userLevelElement);
    	Element savesetsRestoredElement = new Element(SAVESETS_RESTORED_ELEMENT).setText(String.valueOf(savesetsRestored));
    	restoreElement.addContent(savesetsRestoredElement);
    	
    	// If this restore includes description add that info
    	if (backupFile != null)
    	{
    		restoreElement.addContent(backupFile.getElement());
    	}
    	
    	return restoreElement;
    }
    
    public int getUserLevel()
    {
    	return(userLevel);
    }
    
    public void setUserLevel(int level)
    {
    	userLevel = level;
    }
    
    public int getSavesetsRestored()
    {
    	return(savesetsRestored);
    }
    
    public void setSavesetsRestored(int number)
    {
    	savesetsRestored = number;
    }
    
	public BackupFile getBackupFile()
	{
		return(backupFile);
	}
	
	public void setBackupFile(BackupFile file)
	{
		backupFile = file;
	}
    
    /**
     * UnitHistory matches child element names against this constant to choose which class to
     * build.
     */
    public static final String RESTORE_ELEMENT = "restore";
    
    private static final String BACKUP_FILE_ELEMENT = "backup_file";
    
    protected static final String USERLEVEL_ELEMENT = "user_level";

    protected static final String SAVESETS_RESTORED_ELEMENT = "savesets_restored";
    
    /**
     * Protected so that SavesetCloneOperation can write it into its own element.
     */
    protected int userLevel;

    protected int savesetsRestored;

    protected BackupFile backupFile;
}
