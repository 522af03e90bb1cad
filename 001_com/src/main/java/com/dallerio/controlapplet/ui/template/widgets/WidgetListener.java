/*
 * Outbound side of the widgets: it takes the numeric, string and preset values they send and looks
 * up the current ControlEntry by command number.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;

public interface WidgetListener
{
	public void setNumericValue( String commandNumber, int value );
	public void setStringValue( String commandNumber, String value );
	public void setPresetValue( String presetValue );
	public ControlEntry getValue( String commandNumber );
}
