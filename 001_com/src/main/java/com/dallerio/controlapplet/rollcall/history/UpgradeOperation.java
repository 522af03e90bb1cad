/*
 * Records an upgrade: the shared operation fields plus the upgrade file name and an optional
 * hardware version, read from and written to an "upgrade" element.
 */
package com.dallerio.controlapplet.rollcall.history;

import org.jdom.Element;

public class UpgradeOperation extends Operation
{
	public UpgradeOperation()
	{
		super();
	}
	
	public UpgradeOperation(Element element)
	{
		super(element);
		
		// upgrade_file is required, so a missing child fails here. hw_version may be absent, which
		// leaves hardwareVersion null.
		upgradeFile = element.getChild(UPGRADE_FILE_ELEMENT).getValue();
		
		if(element.getChild(HARDWARE_VERSION_ELEMENT) != null)
		{
		    hardwareVersion = element.getChild(HARDWARE_VERSION_ELEMENT).getValue();
		}
	}
	
    public Element getElement()
    {
    	Element upgradeElement = new Element(UPGRADE_ELEMENT);
    	
    	addOperationContent(upgradeElement);
    	
    	Element fileElement = new Element(UPGRADE_FILE_ELEMENT).setText(upgradeFile);
    	upgradeElement.addContent(fileElement);
    	
    	// A null or empty hardware version writes no hw_version element, so reading the element
    	// back yields null, not an empty string.
    	if((hardwareVersion != null) && !hardwareVersion.equals(""))
    	{
    	    Element hwVersionElement = new Element(HARDWARE_VERSION_ELEMENT).setText(hardwareVersion);
    	    upgradeElement.addContent(hwVersionElement);
    	}
    	
    	return(upgradeElement);
    }

	public String getHardwareVersion() 
	{
		return(hardwareVersion);
	}

	public void setHardwareVersion(String hardwareVersion) 
	{
		this.hardwareVersion = hardwareVersion;
	}

	public String getUpgradeFile() 
	{
		return(upgradeFile);
	}

	public void setUpgradeFile(String upgradeFile) 
	{
		this.upgradeFile = upgradeFile;
	}

	public static final String UPGRADE_ELEMENT = "upgrade";
    
    private static final String UPGRADE_FILE_ELEMENT = "upgrade_file";
    
    private static final String HARDWARE_VERSION_ELEMENT = "hw_version";
    
    private String upgradeFile;

    private String hardwareVersion;
}
