/*
 * Builds a flat JButton for toolbars. Its border and filled background stay hidden until the
 * pointer enters an enabled button. They are hidden again when the pointer leaves or the button's
 * component hierarchy changes. Every constructor calls initialize after super, so the flat look
 * and the listeners apply whatever the button's starting content.
 */
package com.dallerio.library.ui.button;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class ToolButton extends JButton {
	public ToolButton() {
		super();
		initialize();
	}

	public ToolButton(Icon icon) {
		super(icon);
		initialize();
	}

	public ToolButton(String text) {
		super(text);
		initialize();
	}

	public ToolButton(Action a) {
		super(a);
		initialize();
	}

	public ToolButton(String text, Icon icon) {
		super(text, icon);
		initialize();
	}

	private void initialize() {
		setName("SnellToolButton");
		setBorderPainted(false);
		setContentAreaFilled(false);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent event) {
				setContentAreaFilled(false);
				setBorderPainted(false);
			}

			@Override
			public void mouseEntered(MouseEvent event) {
				// A disabled button stays flat on hover.
				if (isEnabled()) {
					setContentAreaFilled(true);
					setBorderPainted(true);
				}
			}
		});

		// Any hierarchy change, such as being added to or removed from a parent, resets the flat
		// look so a hover highlight does not carry over.
		addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				setContentAreaFilled(false);
				setBorderPainted(false);
			}
		});
	}
}
