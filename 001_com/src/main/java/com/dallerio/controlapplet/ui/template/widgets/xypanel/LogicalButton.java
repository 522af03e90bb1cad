/*
 * Draws one button that either shows an assigned physical button by handing painting to it or,
 * when none is assigned, paints its own placeholder with its index number. The placeholder changes
 * colour when selected, shows a centred black dot when not fixed, and gets an outline on rollover.
 * Setters that change the picture call repaint. Size changes call createFonts, which here keeps
 * the inherited fonts.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class LogicalButton extends RouterButton
{
    private static Color extrasColour = Color.DARK_GRAY;
    private static Color selectedColour1 = new Color(0xf8,0xf8,0xf8);
    private static Color selectedColour2 = new Color(0xe8,0xe8,0xe8);
    /**
     * When non-null, this button paints itself through that button instead of drawing a
     * placeholder.
     */
    private RouterButton physicalButton;
    /**
     * Text of index, kept in step by the constructor and setIndex so that painting does not format
     * the number each time.
     */
    private String sIndex = "";
    /**
     * When false, the placeholder shows a black dot in its centre.
     */
    private boolean fixed = true;

    public LogicalButton(int index)
    {
        this.index = index;
        sIndex = String.valueOf(index);
    }

    public RouterButton getPhysicalButton()
    {
        return physicalButton;
    }

    public void setPhysicalButton(RouterButton physicalButton)
    {
        this.physicalButton = physicalButton;
        repaint();
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public void setFixed(boolean fixed)
    {
        this.fixed = fixed;
        repaint();
    }

    @Override
    public void setIndex(int index)
    {
        super.setIndex(index);
        this.sIndex = String.valueOf(index);
    }

    @Override
    public void setSize(int x, int y)
    {
        super.setSize(x, y);
        createFonts();
    }

    @Override
    public void setSize(Dimension d)
    {
        super.setSize(d);
        createFonts();
    }

    @Override
    protected void createFonts()
    {
        // Keeps the fonts inherited from RouterButton.
    }

    @Override
    public void paintComponent(Graphics graphics)
    {
        Graphics2D g = (Graphics2D)graphics;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        int width = getWidth();
        int height = getHeight();
        if (physicalButton != null)
        {
            // Only SourceButton and DestButton are painted here; any other RouterButton type
            // leaves the area blank apart from the selection border. The delegate draws into this
            // button's graphics using this button's rollover state.
            if (physicalButton instanceof SourceButton)
                ((SourceButton)physicalButton).paintComponent(g, rollover);
            else if (physicalButton instanceof DestButton)
                ((DestButton)physicalButton).paintComponent(g, rollover);
            if (selected)
            {
                g.setPaint(getBorderColour());
                // The border is inset by 1 pixel, so it sits inside the delegate's drawing.
                g.drawRoundRect(1, 1, width-4, height-4, 4, 4);
            }
        }
        else
        {
            Color colour1, colour2;
            if (selected)
            {
                colour1 = selectedColour1;
                colour2 = selectedColour2;
            }
            else
            {
                colour1 = unusedColour1;
                colour2 = unusedColour2;
            }
            g.setStroke(new BasicStroke(1.0f));
            g.setPaint(create3DPaint(colour1, colour2, rollover));
            // Width and height minus 1 keep the right and bottom edges inside the component.
            g.fillRoundRect(0, 0, width-1, height-1, 4, 4);
            FontMetrics fm = getFontMetrics(portIndexFont);
            g.setFont(portIndexFont);
            g.setPaint(extrasColour);
            // A baseline at the font's maximum ascent puts the top of the digits at the top edge,
            // 4 pixels in from the left.
            g.drawString(sIndex, 4, fm.getMaxAscent());
            if (!fixed)
            {
                int iconSize = 16;
                // Centres the 16-pixel dot; e.g. a 60 by 40 button puts its top-left at (22, 12).
                int dotX = (width/2)-(iconSize/2);
                int dotY = (height/2)-(iconSize/2);
                g.setPaint(Color.black);
                g.fillArc(dotX, dotY, iconSize, iconSize, 0, 360);
            }
            if (rollover)
            {
                g.setPaint(getRollOverColour(colour1));
                g.drawRoundRect(0, 0, width-2, height-2, 4, 4);
            }
        }
    }
}
