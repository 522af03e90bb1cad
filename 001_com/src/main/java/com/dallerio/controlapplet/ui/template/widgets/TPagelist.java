/*
 * A Swing panel standing in for a pagelist element in a template view: its bounds come from the
 * element's relative position and width and height attributes, and it has a fixed background
 * colour. It carries no command or menu data, so its query methods return null and its update
 * methods do nothing.
 */
package com.dallerio.controlapplet.ui.template.widgets;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.template.TemplateElement;

import java.awt.Color;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * Pagelist widget.
 */
public class TPagelist extends JPanel implements TWidget, Cloneable {

	private TemplateElement node;

	/**
	 * Create a new TPagelist.
	 *
	 * @param entry The <pagelist> node from which dimensions are set.
	 */
	public TPagelist(TemplateElement entry) {
		node = entry;

		setBackground(new Color(120, 188, 188));

		Point location = node.getRelativePosition();
		this.setLocation(location.x, location.y);
		// Integer.parseInt throws NumberFormatException if either attribute is missing or not a
		// plain integer.
		this.setSize(	Integer.parseInt(node.getAttributeValue("width")),
						Integer.parseInt(node.getAttributeValue("height")));

	}

	@Override
	public String toString() {
		return "TPagelist: ";
	}

	@Override
	public Object clone() {
		// Builds a new panel from the same element rather than calling super.clone, so the copy
		// shares the node and recomputes its bounds.
		return new TPagelist(node);
	}

	@Override
	public String getCommandNumber() {
		return null;
	}

	@Override
	public String getCommandValue() {
		return null;
	}

	@Override
	public MenuEntry getMenuEntry() {
		return null;
	}

	@Override
	public void showCommandNumbers(boolean t) {
	}

	@Override
	public void updateValue(ControlEntry entry) {
	}

	@Override
	public void updateMenu(MenuEntry entry) {
	}
}
