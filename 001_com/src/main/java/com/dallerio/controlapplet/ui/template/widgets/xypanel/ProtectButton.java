/*
 * Displays the lock state and channel name of the currently selected destination button, and
 * toggles that destination's protection through the Facilitator when clicked. Its DestListener,
 * returned by getDestListener() for the caller to register, follows selection and rename events.
 * setFacilitator() must be called before a click with a destination selected. While inhibited, the
 * button is hidden and selection events are ignored.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import com.dallerio.controlapplet.common.IconHandler;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ProtectButton extends BaseButton
{
    private DestButton btn;
    private RouterGroupListener l = new DestListener();
    private Facilitator facilitator;
    private boolean inhibit;
    
    ProtectButton()
    {
        // Hidden until a destination is selected.
        setVisible(false);
        setBackground(DestButton.getActiveColour());
        setIcon(IconHandler.createIcon("lock_closed.png"));

        addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (btn != null)
                {
                    // Requests the opposite of the destination's current protect state.
                    facilitator.setDestProtect(btn.getIndex(), !btn.isProtect());
                }
            }
        });
    }

    public RouterGroupListener getDestListener()
    {
        return l;
    }
    
    public void setSize(Dimension size)
    {
        if (getIcon() == null)
        {
            super.setSize(size);
        }
        else
        {
            super.setSize(size);
        }
    }
    
    /**
     * With an icon, the given width is treated as room for text: a 16-pixel icon, a gap of 4 and
     * width 100 give 120.
     */
    public void setSize(int width, int height)
    {
        if (getIcon() == null)
        {
            super.setSize(width, height);
        }
        else
        {
            super.setSize(getIcon().getIconWidth() + getIconTextGap() + width, height);
        }
    }
    
    public void setFacilitator(Facilitator facilitator)
    {
        this.facilitator = facilitator;
    }

    protected void createFonts()
    {
    }
    
    public void setAutoResizeName(boolean autoresize)
    {
        super.setAutoResizeName(autoresize);
        update();
    }
    
    /**
     * Refreshes the lock icon, font and text from the selected destination; does nothing when none
     * is selected.
     */
    public void update()
    {
        if (btn == null)
        {
            return;
        }

        if (btn.isProtect())
        {
            setIcon(IconHandler.createIcon("lock_closed.png"));
        }
        else
        {
            setIcon(IconHandler.createIcon("lock_open.png"));
        }

        setFont(new Font(channelNameFont.getName(), channelNameFont.getStyle(), getFontSize(channelNameFont, btn.getChannelName())));
        setText(btn.getChannelName());

        repaint();
    }

    /**
     * Clearing inhibit shows the button again only if a destination was already selected.
     */
    public void setInhibit(boolean inhibit)
    {
        this.inhibit = inhibit;

        if (inhibit)
        {
            setVisible(false);
        }
        else if (btn != null)
        {
            setVisible(true);
        }
    }

    private class DestListener extends RouterGroupAdapter
    {
        public void selected(RouterButton b)
        {
            // While inhibited, selection is ignored entirely, so btn keeps the earlier
            // destination.
            if (inhibit)
            {
                return;
            }

            // Every selected button must be a DestButton; null clears the selection and hides the
            // button.
            btn = (DestButton) b;

            if (btn == null)
            {
                setVisible(false);
                return;
            }

            setVisible(true);
            update();
        }

        public void renamed(RouterButton b)
        {
            if (b == btn)
            {
                update();
            }
        }
    }
}
