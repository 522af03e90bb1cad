/*
 * Describes a stored map file by name, modification time in milliseconds and length. The time is
 * formatted once at construction as "yyyy-MM-dd HH:mm" for display.
 */
package com.dallerio.controlapplet.ui.template.widgets.xypanel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MapFile implements Serializable
{
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm");

    public String name;
    public long modified;
    public int length;

    private String  modifiedString;

    public MapFile(String aName, long aModified, int aLength)
    {
        name = aName;
        modified = aModified;
        length = aLength;
        // Formatted here so getLastModified returns the cached text without formatting it again.
        modifiedString = dateFormat.format(new Date(aModified));
    }

    public String getLastModified()
    {
        return modifiedString;
    }
}
