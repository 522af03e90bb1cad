/*
 * Mutable pair holding a logical index and a physical index, both public int fields set by the
 * constructor.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

public class KeyPosition
{
    public int logicalIndex;
    public int physicalIndex;

    public KeyPosition(int logicalIndex, int physicalIndex)
    {
        this.logicalIndex = logicalIndex;
        this.physicalIndex = physicalIndex;
    }
}
