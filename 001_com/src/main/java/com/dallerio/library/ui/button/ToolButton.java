/*
 * A button that paints neither border nor background until an enabled button is hovered, and hides
 * both again when the pointer leaves. Every constructor passes its arguments to JButton and then
 * runs the same setup, so each form gets this hover behaviour.
 */
package com.dallerio.library.ui.button;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class ToolButton extends JButton {
	
	public ToolButton() {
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
            // Clearing runs whether or not the button is enabled, so a button disabled while
            // hovered still loses its highlight on exit.
            public void mouseExited(MouseEvent e) {
                setContentAreaFilled(false);
                setBorderPainted(false);
            }

            public void mouseEntered(MouseEvent e) {
                 // A disabled button stays flat under the pointer.
                 if (isEnabled()) {
                    setContentAreaFilled(true);
                    setBorderPainted(true);
                 }
            }
        });
    }

}
