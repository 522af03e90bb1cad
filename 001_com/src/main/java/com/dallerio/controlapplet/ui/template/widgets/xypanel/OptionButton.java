/*
 * Abstract transparent button that passes each action event to the overridable clicked() hook.
 * While the pointer is over an enabled button, it sets the shared ToolTipManager dismiss delay to
 * tooltipTimeout milliseconds and restores the saved delay when the pointer leaves.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.ToolTipManager;

public abstract class OptionButton extends JButton
{

    // The tooltip timeout.
    protected int tooltipTimeout = 60000;
    protected String text = "Hello Everyone";

    /** Constructor. */
    OptionButton()
    {
        // Make this button transparent.
        setOpaque(false);
        
        addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                clicked();
            }
        });

        MouseAdapter tooltipTimeoutAdapter = new MouseAdapter()
        {
            int defaultDismissDelay;
            boolean delaySaved;
            
            @Override
            public void mouseEntered(MouseEvent e)
            {
                // Don't do any of this stuff if we are disabled.
                if(!isEnabled())
                    return;

                // The ToolTipManager is shared by the whole application, so its current delay is
                // saved before it is overridden and put back on exit.
                defaultDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
                delaySaved = true;
                ToolTipManager.sharedInstance().setDismissDelay(tooltipTimeout);
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                // Skips the restore when mouseEntered returned early because the button was
                // disabled, since no delay was saved then.
                if(!delaySaved)
                    return;
                delaySaved = false;
                ToolTipManager.sharedInstance().setDismissDelay(defaultDismissDelay);
                repaint();
            }
        };
        
        addMouseListener(tooltipTimeoutAdapter);
    }
    
    /**
     * Does nothing by default. Subclasses override it to react to clicks.
     */
    protected void clicked()
    {
    }
}
