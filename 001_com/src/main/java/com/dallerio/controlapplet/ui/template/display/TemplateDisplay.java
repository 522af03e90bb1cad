/*
 * Defines the operations shared by the tabbed and windowed views: registering listeners for select
 * and close notices, adding, closing, selecting, retitling and swapping components, and moving the
 * selection back or forward.
 */
package com.dallerio.controlapplet.ui.template.display;

import com.dallerio.controlapplet.ui.event.TemplateDisplayListener;

import java.awt.Component;

import javax.swing.ImageIcon;

public interface TemplateDisplay {

    public void addListener(TemplateDisplayListener listener);
	
	public void removeListener(TemplateDisplayListener listener);

    public void addComponent(Component element);

	public void close(Component element);
	
	public void closeAll();
	
	public void select(Component element);	
	
	public void setTitle(Component element, String title, ImageIcon icon);
	
	public void setIcon(Component element, ImageIcon icon);

	public void changeComponent(Component oldComponent, Component newComponent);

	public Component getSelectedComponent();
    
    public void selectPrevious();

    public void selectNext();

    public void refresh();
}
