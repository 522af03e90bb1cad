package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.ui.template.widgets.RadioButtonList;
import com.dallerio.controlapplet.ui.template.widgets.WidgetListener;

import java.awt.Container;

/**
 * A radio button list that is not a component of its own, so that the template binder binds its
 * menu entries to it. Subclasses supply the command number and handle the values and menus; the
 * component calls do nothing.
 */
public abstract class AbstractRadioButtonList implements RadioButtonList, Cloneable
{
	@Override public String getCommandValue() { return null; }
	@Override public void setEnabled(boolean isEnabled) {}
	@Override public void setVisible(boolean isVisible) {}
	@Override public Container getParent() { return null; }
	@Override public Object clone()
	{
		try { return super.clone(); }
		catch (CloneNotSupportedException e) { return null; }
	}
	@Override public void showCommandNumbers(boolean show) {}
	@Override public void setWidgetListener(WidgetListener widgetListener) {}
}
