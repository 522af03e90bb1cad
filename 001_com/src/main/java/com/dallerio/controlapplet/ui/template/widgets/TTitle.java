/*
 * Read-only label widget built from a template element, taking its position, size, text and
 * alignment from the template and expanding tab characters into spaces. Once a full menu entry
 * arrives, its text is replaced by the label a WidgetState chooses. Incoming control values are
 * ignored and never passed to that state.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;
import com.dallerio.library.fonts.FontLoader;
import com.dallerio.library.util.Utils;

import java.awt.Font;
import java.awt.Point;

import javax.swing.JLabel;
import javax.swing.UIManager;

public class TTitle extends JLabel implements TWidget, Cloneable
{
	//-------------------------------------------------------------------------
	// VARIABLES
	//-------------------------------------------------------------------------
	private TemplateElement node;
	private String commandNumber;
	private String cmd_value;
	private MenuEntry menuEntry;

	/**
	 * Holds the menu-derived strings that decide the text; a clone shares this same object rather
	 * than a copy.
	 */
	private WidgetState widgetState;

	
	//-------------------------------------------------------------------------
	// CONSTRUCTOR
	//-------------------------------------------------------------------------
	public TTitle( TemplateElement node )
    {
		super();
		initialize( node );
	}

	
	/**
	 * Used by clone; initialize builds a fresh state and reads the template label, and both are
	 * then replaced by the source's state and current text.
	 */
	private TTitle( TemplateElement node, WidgetState widgetState, String label, boolean isVisible, boolean isEnabled )
    {
        super();
        initialize( node );
        this.widgetState = widgetState;
        this.setText( label );
        this.setVisible( isVisible );
        this.setEnabled( isEnabled );
	}

	
	private void initialize( TemplateElement node )
	{
    	// Font starts as Arial at the label's current style and size; under any look and feel
    	// other than the one Utils checks for, it is one point smaller.
    	this.setFont( FontLoader.getFont( FontLoader.FONTNAME.ARIAL, this.getFont().getStyle(), this.getFont().getSize() ) );
        if( !Utils.isSnellLookAndFeel() )
        {
            this.setFont( new Font( this.getFont().getName(), this.getFont().getStyle(), this.getFont().getSize() - 1 ) );
        }
        
		this.node = node;
		this.setName("SnellTitle");
        commandNumber = node.getCommandNumber();
        cmd_value = node.getAttributeValue("cmd_value");
        widgetState = new WidgetState( node );
        
        Point p = node.getRelativePosition();
        this.setLocation( p.x, p.y );
        this.setSize( Integer.parseInt( node.getAttributeValue("width") ),
                      Integer.parseInt( node.getAttributeValue("height") ) );
        
        String label = node.getLabel();
        // Labels containing tabs get tab stops every eight columns and switch to the multiline
        // title font from UIManager.
        if( label.contains( "\t" ) )
        {
            TabFormatter tf = new TabFormatter( 8 );
            label = tf.format( label );
            this.setFont( UIManager.getFont( "snell.template.title.font.multiline" ) );
        }
        this.setText( label );
        
        String alignment = node.getAttributeValue("alignment");
        // Alignment values other than left, center and right leave JLabel's default alignment.
        if( alignment.equals("left") )
        {
        	this.setHorizontalAlignment( JLabel.LEFT );
        }
        else
        if( alignment.equals("center") )
        {
        	this.setHorizontalAlignment( JLabel.CENTER );
        }
        else
        if( alignment.equals("right") )
        {
        	this.setHorizontalAlignment( JLabel.RIGHT );
        }
	}

	
	//-------------------------------------------------------------------------
	// PUBLIC METHODS
	//-------------------------------------------------------------------------
	public String toString()
	{
		return "TTitle: " + commandNumber + ", " + cmd_value;
	}

	
	public Object clone()
	{
		return new TTitle( node, widgetState, this.getText(), this.isVisible(), this.isEnabled() );
	}
	
	
	public String getCommandNumber()
	{
		return commandNumber;
	}

	
	public String getCommandValue()
	{
		return cmd_value;
	}

	
	/**
	 * Returns the MenuEntry associated with this widget, or null
	 * if no menu information has been received yet.
	 */
	public MenuEntry getMenuEntry()
	{
		return menuEntry;
	}

	
	/**
	 * Unlike the slider's static flag, this setting is per instance and shows "command:cmd_value";
	 * a title without a command number never gets a tooltip.
	 */
	public void showCommandNumbers( boolean showRCP )
	{
		if( showRCP && (commandNumber != null) )
		{
			this.setToolTipText( commandNumber + ":" + cmd_value );
		}
		else
		{
			this.setToolTipText( null );
		}
	}

	
	/**
	 * A title ignores value updates.
	 */
	public void updateValue( ControlEntry controlEntry )
	{
	}
	
	
	/**
	 * Style-only entries are ignored; a full entry updates the shared state and resets the text
	 * from getLabel, which depends on labelsub.
	 */
	public void updateMenu( MenuEntry menuEntry )
	{
		// Check if we only have a style and are waiting for the full menu update
		if( menuEntry.styleOnly )
		{
			// Not yet received full menu information, so ignore
			return;
		}
		
		this.menuEntry = menuEntry;
		widgetState.updateMenu( menuEntry );
		setText( widgetState.getLabel() );
	}
	
	
	//-------------------------------------------------------------------------
	// INNER CLASSES
	//-------------------------------------------------------------------------
    private class TabFormatter
    {
        /**
         * Tab stop width in columns.
         */
        private int tabSize;
        /**
         * Output builds up across calls and is never cleared, so each label gets a new formatter.
         */
        private StringBuffer buffer;
        
        private TabFormatter(int tabSize)
        {
            this.tabSize = tabSize;
            buffer = new StringBuffer();
        }
        
        /**
         * Copies one character at a time, turning each tab into enough spaces to reach the next
         * multiple of tabSize, counted from the start of the whole output. With tabSize 8, "ab\tc"
         * has two characters before the tab, so 8 - 2 = 6 spaces and c lands in column 8; a tab at
         * column 8 adds a full 8 spaces.
         */
        private String format( String src )
        {
            // Strings without tabs come back unchanged and leave the buffer untouched.
            if( !src.contains("\t") ) return src;
            
            for( int srcIndex = 0; srcIndex < src.length(); srcIndex++ )
            {
                String ch = null;
                if( srcIndex + 1 == src.length() )
                    ch = src.substring( srcIndex );
                else
                    ch = src.substring( srcIndex, srcIndex + 1 );
                if( ch.equals("\t") )
                {
                    int numSpaces = tabSize - (buffer.length() % tabSize);
                    for( int spaceIndex = 0; spaceIndex < numSpaces; spaceIndex++ )
                    {
                        buffer.append( " " );
                    }
                }
                else
                {
                    buffer.append( ch );
                }
            }
            return buffer.toString();
        }
    }   

}
