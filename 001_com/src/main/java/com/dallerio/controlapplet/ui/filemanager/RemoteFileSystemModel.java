/*
 * Models the file system of one remote unit, rooted at the backslash path with directory-typed
 * file info, and expands that root straight away.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient.FileInfo;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;

public class RemoteFileSystemModel extends FileSystemModel
{
    private RollCallElement unit;
    
    
    public RemoteFileSystemModel(RollCallElement unit)
    {
        this.unit = unit;
        FileClient client = new FileClient(unit);
        // Attributes 16 set bit 0x10, so the root entry is typed DIRECTORY and can be listed.
        FileInfo fileInfo = client.new FileInfo("", 0, 0L, 16);
        this.root = new RemoteFileEntry(unit.getJAddress(), "\\", fileInfo);
        this.expand(this.root);
    }
    
    
    public RollCallElement getUnit()
    {
        return this.unit;
    }
}
