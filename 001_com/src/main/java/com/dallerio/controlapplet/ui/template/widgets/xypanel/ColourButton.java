package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.ui.template.theme.ColorDialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * A button showing a colour. A click opens the colour picker; a colour chosen with OK becomes the
 * button's colour and fires a "Color" property change with the old and new colours.
 */
public class ColourButton extends JButton
{
    public ColourButton(final Window owner, Color colour, final String title)
    {
        setBackground(colour);
        // Sized to sit in a row of the options panels; callers with no layout set their own size.
        setPreferredSize(new Dimension(30, 20));

        addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // The picker is modal, so this blocks until it is closed.
                ColorDialog dialog = new ColorDialog(owner, getBackground(), title);

                if (dialog.getOption() == JOptionPane.OK_OPTION)
                {
                    Color oldColour = getBackground();
                    setBackground(dialog.getColor());
                    firePropertyChange("Color", oldColour, dialog.getColor());
                }
            }
        });
    }

    /**
     * The colour is painted over the button face, as a look and feel may ignore the background.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);

        g.setColor(getBackground());
        g.fillRect(4, 4, getWidth() - 8, getHeight() - 8);
    }
}
