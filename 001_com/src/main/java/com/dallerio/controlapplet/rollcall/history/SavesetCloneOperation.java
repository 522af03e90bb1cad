/*
 * Records a saveset clone. It reuses the saveset restore fields, adds a count of filtered savesets
 * and is written under a "clone" element instead of "restore".
 */
package com.dallerio.controlapplet.rollcall.history;

import org.jdom.Element;

public class SavesetCloneOperation extends SavesetRestoreOperation
{
	public SavesetCloneOperation()
	{
		super();
	}
	
	public SavesetCloneOperation(Element element)
	{
		// The superclass constructor reads the shared fields, user_level, savesets_restored and
		// any backup_file first.
		super(element);
		
		// get the filtered saveset count
		Element filteredSavesetCountElement = element.getChild(FILTERED_SAVESET_COUNT_ELEMENT);
		// The count is optional and stays 0 when absent. A present but non-numeric value throws
		// NumberFormatException.
		if(filteredSavesetCountElement != null)
		{
			filteredSavesetCount = Integer.parseInt(filteredSavesetCountElement.getValue());
		}
	}
	
    /**
     * Builds its own element instead of calling the superclass version, so it can use its element
     * name and place the count between user_level and savesets_restored.
     */
    public Element getElement()
    {
    	// create a new element to return
    	Element restoreElement = new Element(RESTORE_ELEMENT);
    	
    	// copy all the contents of this element into the new element
    	addOperationContent(restoreElement);
    	
    	Element userLevelElement = new Element(USERLEVEL_ELEMENT).setText(String.valueOf(userLevel));
    	restoreElement.addContent(userLevelElement);
    	
    	Element filteredSavesetCountElement = new Element(FILTERED_SAVESET_COUNT_ELEMENT).setText(String.valueOf(filteredSavesetCount));
    	restoreElement.addContent(filteredSavesetCountElement);
    	
    	Element savesetsRestoredElement = new Element(SAVESETS_RESTORED_ELEMENT).setText(String.valueOf(savesetsRestored));
    	restoreElement.addContent(savesetsRestoredElement);
    	
    	if(backupFile != null)
    	{
    	    restoreElement.addContent(backupFile.getElement());
    	}
    	
    	return(restoreElement);
    }
    
	public int getFilteredSavesetCount()
	{
		return(filteredSavesetCount);
	}
	
	public void setFilteredSavesetCount(int count)
	{
		filteredSavesetCount = count;
	}
    
    /**
     * Hides the superclass constant; UnitHistory uses the differing names to tell clones from
     * restores on reading.
     */
    public static final String RESTORE_ELEMENT = "clone";

    private static final String FILTERED_SAVESET_COUNT_ELEMENT = "filtered_saveset_count";
    
    private int filteredSavesetCount;    
}
