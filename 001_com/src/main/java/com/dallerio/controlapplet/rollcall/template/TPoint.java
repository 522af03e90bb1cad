/*
 * A java.awt.Point that shifts itself in place: relative subtracts an origin's x and y, absolute
 * adds them back, so both calls with one origin restore the point.
 */
package com.dallerio.controlapplet.rollcall.template;

import java.awt.Point;

public class TPoint extends Point
{    
    public TPoint(final int x, final int y)
    {
        super(x, y);
    }
    
    private int getIntX()
    {
        return x;
    }
    
    private int getIntY()
    {
        return y;
    }    
        
    public void relative(final TPoint origin)
    {
        x -= origin.getIntX();
        y -= origin.getIntY();
    }
    
    public void absolute(final TPoint origin)
    {
        x += origin.getIntX();
        y += origin.getIntY();
    }
}
