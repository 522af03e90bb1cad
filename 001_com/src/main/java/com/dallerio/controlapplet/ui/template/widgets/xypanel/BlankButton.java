package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * An empty slot in a logical button layout. It is never used, so it has no name, and it is drawn
 * in the unused-button colours as DummyButton is.
 */
public class BlankButton extends RouterButton {

    public BlankButton(int logicalIndex) {
        super();
        this.logicalIndex = logicalIndex;
        setOpaque(false);
    }

    @Override
    protected void createFonts() {
    }

    @Override
    public void paintComponent(Graphics gr) {
        Graphics2D g2 = (Graphics2D) gr;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int w = getWidth();
        int h = getHeight();
        g2.setStroke(new BasicStroke(1));
        g2.setPaint(Color.DARK_GRAY);
        g2.fillRoundRect(0,0,w-1,h-1,12,12);
        g2.setPaint(Color.WHITE);
        g2.fillRoundRect(1,1,w-3,h-3,10,10);
        g2.setPaint(new GradientPaint(2,2,unusedColour1,w-5,h-5,unusedColour2));
        g2.fillRoundRect(2,2,w-5,h-5,8,8);
    }
}
