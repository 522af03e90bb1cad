package com.dallerio.controlapplet.rollcall.history;

import org.jdom.Element;

/**
 * Writes the same content as MemoryRestoreOperation, but under the "clone_plus" tag.
 */
public class MemoryCloneOperation extends MemoryRestoreOperation
{
	public MemoryCloneOperation()
	{
		super();
	}
	
	public MemoryCloneOperation(Element element)
	{
		super(element);
	}

    /**
     * This override is needed because static constants are hidden, not overridden, so the parent's
     * getElement() would write "restore_plus".
     */
    public Element getElement()
    {
    	// create a new element to return
    	Element restoreElement = new Element(RESTORE_ELEMENT);
    	
    	// copy all the contents of this element into the new element
    	addOperationContent(restoreElement);
    	Element restart = new Element(RESTART_ELEMENT).setText(restartRequired ? "true" : "false");
    	restoreElement.addContent(restart);
    	if (backupFile != null)
    	{
    		restoreElement.addContent(backupFile.getElement());
    	}
    	
    	return restoreElement;
    }
    
    public static final String RESTORE_ELEMENT = "clone_plus";
}
