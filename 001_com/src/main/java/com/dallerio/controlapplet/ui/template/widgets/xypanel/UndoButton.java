/*
 * A timed undo control for a crosspoint route: once it has a previous source and is made active,
 * it shows that source's channel name and a shrinking bar, and pressing it asks the facilitator to
 * route the previous source back to the stored destination index. A Swing timer ticks once a
 * second and counts timeLeft down from timeout; at zero the button deactivates and disables
 * itself. The click handler and painting both read the previous source, destination index and
 * facilitator, so these must be set before activation. setActive will not activate while no
 * previous source is set.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

class UndoButton extends BaseButton {
    private SourceButton previousSource;
    private int destIndex;
    /**
     * Countdown length in one-second timer ticks. A value of 0 or less means no countdown runs, so
     * the button stays active until setActive(false) is called.
     */
    private int timeout=20;
    private int timeLeft;
    private Timer timer;
    private boolean active;
    private Facilitator facilitator;

    UndoButton() {
        setOpaque(true);

        this.active=false;
        setEnabled(false);

        // Fires on the event thread every 1000 ms. With the default timeout of 20, the button
        // disables itself 20 ticks, about 20 seconds, after activation.
        this.timer=new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                timeLeft--;
                if (timeLeft==0) {
                    timer.stop();
                    active=false;
                    setEnabled(false);
                }
                repaint();
            }
        });

        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Route the previous source back to the destination
                facilitator.undoCrosspoint(previousSource.getIndex(),destIndex);
                // Only the countdown stops here; the active flag is left as it is.
                timer.stop();
            }
        });
    }

    protected void createFonts() {
    }

    public void setActive(boolean active) {
        // A missing previous source forces active to false, so paintComponent never reads a null
        // source while active.
        this.active=(previousSource!=null) ? active : false;
        setEnabled(active);

        if (active) {
            if (timeout > 0) {
                // Each activation restarts the count from the full timeout.
                this.timeLeft=timeout;
                this.timer.start();
            }
        } else {
            this.timer.stop();
        }
    }

    public void setPreviousSource(SourceButton previousSource) {
        this.previousSource=previousSource;
        repaint();
    }

    public void setDestIndex(int destIndex) {
        this.destIndex=destIndex;
    }

    public void setFacilitator(Facilitator facilitator) {
        this.facilitator=facilitator;
    }

    public void setTimeout(int timeout) {
        // Stop the timer and reset
        timer.stop();

        this.timeout=timeout;
        this.timeLeft=timeout;
        repaint();

        if (active && timeout>0) {
            timer.start();
        }
    }

    /**
     * Enabling only takes effect while active. setActive relies on this when it passes its raw
     * argument rather than the adjusted flag.
     */
    public void setEnabled(boolean enabled) {
        if (enabled && active) {
            super.setEnabled(true);
        } else {
            super.setEnabled(false);
        }
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2d=(Graphics2D)g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);

        if (active) {
            // Draw the 'title' for this button
            g2d.drawString("UNDO",(getWidth()/2)-17,18);

            // Draw the route button
            g2d.setPaint(SourceButton.getPresetColour());
            g2d.fillRoundRect(3,24,getWidth()-6,20,4,4);

            // Draw the channel name
            g2d.setPaint((isEnabled() ? Color.BLACK : Color.GRAY));
            g2d.setFont(new Font(channelNameFont.getName(),channelNameFont.getStyle(),
                    getFontSize(channelNameFont,previousSource.getChannelName())));
            g2d.drawString(previousSource.getChannelName(),6,38);

            // Draw the timer bar
            if (timeout > 0) {
                // The bar shrinks with timeLeft and is skipped when timeout is 0, which keeps the
                // division off zero. For example, width 108, timeout 20 and timeLeft 10 give
                // (100*10/20*10)/10 = 50 pixels, half of the 100 available; the integer steps
                // truncate.
                int barWidth=((getWidth()-8)*10/timeout*timeLeft)/10;
                g2d.setPaint(getBorderColour());
                g2d.fillRoundRect(4,3,barWidth,3,2,2);
            }
        } else {
            // Draw the 'title' for this button
            g2d.drawString("UNDO",(getWidth()/2)-17,18);
        }
    }
}
