/*
 * Turns menu formatting and control values into strings a widget can show. Menu entries set scale,
 * format, name and line style, value entries set the ControlEntry, and each update recalculates
 * displayValue. getLabel and getValue then choose among name, format, display value and template
 * label according to the template's labelsub attribute.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

import softhema.system.toolkits.ToolkitString;

/**
 * Stores the numeric value and formatting associated with the label of a
 * widget, and derives the display value of that label.
 */
class WidgetState implements Serializable
{
	private static Logger logger = Logger.getLogger(WidgetState.class);

    private String label;
    private String labelsub;
    private String commandNumber;
    
    /**
     * Divisor applied to numeric values before formatting; 1 until a menu entry arrives.
     */
    private int divScale;
    private String format;
    private String name;
    /**
     * -1 until a menu entry supplies a value, so it cannot match the 0x20 test in
     * calculateNewValue before then.
     */
    private int lineStyle;
    
    private ControlEntry controlEntry;
    private String displayValue;
    
    
    public WidgetState( TemplateElement node )
    {
        divScale     = 1;
        format       = "";
        name         = "";
        lineStyle    = -1;
        displayValue = "";
        
        label        = node.getLabel();
        labelsub     = node.getAttributeValue("labelsub");
        commandNumber = node.getCommandNumber();
    }
    
    
    /**
     * Both updates are synchronized on this object, so a menu update and a value update cannot run
     * their recalculations at the same time.
     */
    public synchronized void updateMenu( MenuEntry menuEntry )
    {
    	divScale  = menuEntry.divScale;
        format    = menuEntry.format;
        name      = menuEntry.name;
        lineStyle = menuEntry.lineStyle;
        calculateNewValue();
    }
    
    
    public synchronized void updateValue( ControlEntry controlEntry )
    {
        this.controlEntry = controlEntry;
        calculateNewValue();
    }
    
    public int getDivScale()
    {
    		return divScale;
    }
    
    /**
     * Picks the display form in order: no value yet gives an empty string; line style 0x20 with no
     * format, or a string-typed entry, shows the string value; a numeric entry is formatted;
     * anything else gives an empty string.
     */
    private void calculateNewValue()
    {
        if( controlEntry == null )
        {
            displayValue = "";
            return;
        }
        
        if( (lineStyle == 0x20) && format.equals("") )
        {
            // String value
            displayValue = controlEntry.stringValue;
        }
        else
        if( controlEntry.stringType )
        {
            // String value
            displayValue = controlEntry.stringValue;
        }
        else
        if( controlEntry.numericType )
        {
            // Numeric value
            calculateNumeric();
        }
        else
        {
            displayValue = "";
        }
    }
    
    
    /**
     * Divides by divScale as a float and formats the result with the menu's format string; value
     * 1234 with divScale 100 gives 12.34 before formatting, and an empty format gives an empty
     * display.
     */
    private void calculateNumeric()
    {
        if( format.equals("") )
        {
            displayValue = "";
            return;
        }

        float divValue;
        try
        {
            divValue = Float.parseFloat( controlEntry.numericValue + "" ) / divScale;
        }
        catch(NumberFormatException nfe)
        {
            logger.error("Command " + 
                                          commandNumber +
                                          ": blank numeric value");
            return;
        }
        
        try
        {
            displayValue = ToolkitString.sprintf( format, divValue );
            // A result starting with a bare decimal point gets a leading zero, so ".5" becomes
            // "0.5" and "-.5" becomes "-0.5".
            if( displayValue.startsWith(".") || displayValue.startsWith("-.") )
            {
                displayValue = displayValue.replace(".", "0.");
            }
        }
        catch(NumberFormatException e1)
        {
            // Each failure here is only logged, and displayValue keeps whatever it held before
            // this call.
            logger.error("Command " + 
                                          commandNumber +
                                          ": number format invalid");
        }
        catch(IOException e2)
        {
            logger.error("Command " +
                                          commandNumber +
                                          ": invalid format string");
        }
        catch(ArrayIndexOutOfBoundsException e3)
        {
            logger.error("Command " + 
                                          commandNumber +
                                          ": array index out of bounds");
        }
        catch(NullPointerException npe)
        {
            logger.error("Command " + 
                    commandNumber +
                    ": null pointer" +
                    " - format=" + format +
                    ", divValue=" + divValue);
        }
    }
    
    
    /**
     * Returns the menu name for labelsub "S1", the format for "S2", and the display value for any
     * other value, including "V".
     */
    public String getValue()
    {
        if( labelsub.equals("S1") )
        {
            return name;
        }
        if( labelsub.equals("S2") )
        {
            return format;
        }
        if( labelsub.equals("V") )
        {
            return displayValue;
        }
        
        return displayValue;
    }
    
    /**
     * Makes the same choice as getValue, except that a labelsub other than S1, S2 or V returns the
     * template's own label text.
     */
    public String getLabel()
    {
        if( labelsub.equals("S1") )
        {
            return name;
        }
        else
        if( labelsub.equals("S2") )
        {
            return format;
        }
        else
        {
            if( labelsub.equals("V") )
            {
                return displayValue;
            }
            else
            {
                return label;
            }
        }
    }

}
