/*
 * Widget type that accepts a WidgetListener, which receives the numeric values the user picks.
 */
package com.dallerio.controlapplet.ui.template.widgets;

public interface TActiveWidget extends TWidget{
	public void setWidgetListener(WidgetListener widgetListener);
}
