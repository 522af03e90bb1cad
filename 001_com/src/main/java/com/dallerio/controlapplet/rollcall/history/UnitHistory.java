/*
 * Holds the recorded operations of one unit, identified by address, serial number, id and type,
 * and converts the whole history to and from a "unit" element. The element constructor reads the
 * four attributes and then builds one operation for each child whose name matches a known kind,
 * skipping any other child. Operations live in a TreeSet ordered by OperationComparator.
 * getElement therefore writes them by ascending start time, whatever order they were added or read
 * in.
 */
package com.dallerio.controlapplet.rollcall.history;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.IllegalDataException;

public class UnitHistory
{
	public UnitHistory()
	{
	}
	
	@SuppressWarnings("unchecked") 
	public UnitHistory(Element element)
	{
		// Get common unit information
		address      = element.getAttributeValue(ADDRESS_ATTRIBUTE);
		serialNumber = element.getAttributeValue(SERIAL_ATTRIBUTE);
		id           = element.getAttributeValue(ID_ATTRIBUTE);
		type         = element.getAttributeValue(TYPE_ATTRIBUTE);
		
		// Get the history of the unit
		List list = element.getChildren();
		Iterator<Element> iterator = list.iterator();
		while (iterator.hasNext())
		{
			Element child = iterator.next();
			// Each branch compares against a different name, so one class is built per matching
			// child. "clone" and "restore" stay distinct even though the clone class extends the
			// restore class.
			if (child.getName().equals("backup"))
			{
				// historical backup operation
				Operation operation = new BackupOperation(child);
				addOperation(operation);
			}
			else if(child.getName().equals(SavesetRestoreOperation.RESTORE_ELEMENT))
			{
				// historical saveset restore operation
				Operation operation = new SavesetRestoreOperation(child);
				addOperation(operation);
			}
			else if(child.getName().equals(SavesetCloneOperation.RESTORE_ELEMENT))
			{
				// historical saveset clone operation
				Operation operation = new SavesetCloneOperation(child);
				addOperation(operation);
			}
			else if(child.getName().equals(MemoryRestoreOperation.RESTORE_ELEMENT))
			{
				// historical Memory restore operation
				Operation operation = new MemoryRestoreOperation(child);
				addOperation(operation);
			}
			else if(child.getName().equals(MemoryCloneOperation.RESTORE_ELEMENT))
			{
				// historical Memory clone operation
				Operation operation = new MemoryCloneOperation(child);
				addOperation(operation);
			}
			else if(child.getName().equals(UpgradeOperation.UPGRADE_ELEMENT))
			{
				// historical upgrade operation
				Operation operation = new UpgradeOperation(child);
				addOperation(operation);
			}
		}
	}
	
    public Element getElement()
    {
    	// Create a new unit element
        Element unit = new Element(UNIT_ELEMENT);
        
        // Fill in the common properties
        unit.setAttribute(ADDRESS_ATTRIBUTE, address);
        // A null serial, or one that JDOM rejects as illegal attribute data, is written as an
        // empty string, so the serial attribute is always present.
        if (serialNumber != null) {
            try {
                unit.setAttribute(SERIAL_ATTRIBUTE, serialNumber);
            } catch (IllegalDataException e) {
                unit.setAttribute(SERIAL_ATTRIBUTE, "");
            }
        } else {
            unit.setAttribute(SERIAL_ATTRIBUTE, "");
        }
        unit.setAttribute(ID_ATTRIBUTE, id);
        unit.setAttribute(TYPE_ATTRIBUTE, type);
        
        // Add in all of the content for this unit
		Iterator<Operation> iterator = this.iterator();
		while (iterator.hasNext())
		{
			Operation operation = iterator.next();
			unit.addContent(operation.getElement());
		}
        
		return(unit);
    }
    
	public boolean equals(Object other)
	{
		// Starts from identity. For another UnitHistory with the same address, the result is then
		// recomputed from the serials alone.
		boolean result = super.equals(other);
		
		if (other instanceof UnitHistory)
		{
			// check the unit address
			UnitHistory history = (UnitHistory) other;
			// Two histories match when their addresses are equal and their serials are both null
			// or equal. Id, type and operations are ignored.
			if (address.equals(history.getAddress()))
			{
				// check the unit serial number
				result = false;
				if (serialNumber == null)
				{
					result = history.getSerialNumber() == null;
				}
				else if (history.getSerialNumber() == null)
				{
					result = false;
				}
				else
				{
					result = serialNumber.equals(history.getSerialNumber());
				}
			}
		}
		
		return(result);
	}

	public void addOperation(Operation operation)
	{
		// The comparator never returns 0, so adding never replaces an existing operation, even one
		// with the same start second.
		operations.add(operation);
	}
	
	public Iterator<Operation> iterator()
	{
		return(operations.iterator());
	}
	
	public String getAddress()
	{
		return(address);
	}
	
	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public String getSerialNumber()
	{
		return(serialNumber);
	}
	
	public void setSerialNumber(String serial)
	{
		serialNumber = serial;
	}
	
	public String getId()
	{
		return(id);
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public String getType()
	{
		return(type);
	}

	public void setType(String type)
	{
		this.type = type;
	}
	
    public static final String UNIT_ELEMENT = "unit";
	
    public static final String ADDRESS_ATTRIBUTE = "address";
    
    public static final String SERIAL_ATTRIBUTE = "serial";
    
    public static final String ID_ATTRIBUTE = "id";
    
    public static final String TYPE_ATTRIBUTE = "type";

    private String address;
    
    /**
     * Defaults to empty rather than null. A history built with the no-argument constructor
     * therefore writes serial="" and matches only histories with the same address and an empty
     * serial.
     */
    private String serialNumber = "";
    
    private String id;
    
    private String type;
    
    /**
     * Ordered by start time; see OperationComparator for ties.
     */
    private TreeSet<Operation> operations = new TreeSet<Operation>(new OperationComparator());
}
