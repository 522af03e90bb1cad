/*
 * Gives a JToggleButton the same flat toolbar look as ToolButton. The border and content fill show
 * only while the pointer is over an enabled button. It has no hierarchy listener, so only
 * mouseExited clears the hover state.
 */
package com.dallerio.library.ui.button;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToggleButton;

public class ToolToggleButton extends JToggleButton {
	public ToolToggleButton() {
		super();
		initialize();
	}

	public ToolToggleButton(Icon icon) {
		super(icon);
		initialize();
	}

	public ToolToggleButton(String text) {
		super(text);
		initialize();
	}

	public ToolToggleButton(Action a) {
		super(a);
		initialize();
	}

	public ToolToggleButton(String text, Icon icon) {
		super(text, icon);
		initialize();
	}

	private void initialize() {
		// This is the same component name string that ToolButton uses.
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
				// The disabled check keeps an inactive toggle flat while the pointer is over it.
				if (isEnabled()) {
					setContentAreaFilled(true);
					setBorderPainted(true);
				}
			}
		});
	}
}
