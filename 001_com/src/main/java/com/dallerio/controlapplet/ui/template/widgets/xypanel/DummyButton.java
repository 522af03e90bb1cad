/*
 * Draws an inert placeholder shaped like a router button: a dark-grey rounded outline, a white
 * inner rim and a diagonal gradient fill taken from RouterButton's unused colours. The size passed
 * to the constructor is fixed, because getWidth and getHeight return it instead of the laid-out
 * size.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class DummyButton extends JPanel {
    
    private int componentWidth = 100;
    private int componentHeight = 30;
            
    public DummyButton(int componentWidth, int componentHeight) {
        
        // Turns off double buffering; with setOpaque(false), the parent shows through the rounded
        // corners.
        super(false);

        this.componentWidth = componentWidth;
        this.componentHeight = componentHeight;
        
        setLayout(new BorderLayout());
        setSize(this.componentWidth, this.componentHeight);
        setOpaque(false);
        
    }
    
    public void paintComponent(Graphics gr) {

        super.paintComponent(gr);
        Graphics2D g2 = (Graphics2D) gr;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int w = getWidth();
        int h = getHeight();
        g2.setStroke(new BasicStroke(1));
        g2.setPaint(Color.DARK_GRAY);
        // Each layer is inset by one pixel and has a smaller corner arc (12, 10, 8), so the
        // outline and rim show as thin concentric borders.
        g2.fillRoundRect(0,0,w-1,h-1,12,12);
        g2.setPaint(Color.WHITE);
        g2.fillRoundRect(1,1,w-3,h-3,10,10);
        g2.setPaint(new GradientPaint(2,2,RouterButton.unusedColour1,w-5,h-5,RouterButton.unusedColour2));
        g2.fillRoundRect(2,2,w-5,h-5,8,8);
        
	}	

    /**
     * Returns the constructor width no matter how a layout resizes the panel, so painting always
     * uses the requested size.
     */
    public int getWidth() {
        return componentWidth;
    }
    
    public int getHeight() {
        return componentHeight;
    }
}
