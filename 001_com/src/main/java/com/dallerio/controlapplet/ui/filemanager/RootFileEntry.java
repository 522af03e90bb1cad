/*
 * Provides a top-level placeholder entry with no remote backing. It holds child entries supplied
 * from outside and answers the rest of the FileEntry interface with fixed values. It always
 * reports itself as a root and a drive, and never as a file or a directory. Its transfer, lookup
 * and change methods do nothing, return null or return false.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.event.FileTransferListener;
import com.dallerio.controlapplet.exception.FileTransferException;

import java.io.Serializable;

public class RootFileEntry implements FileEntry, Serializable
{
    /**
     * Used only as the display name; getAbsolutePath returns root whatever this is.
     */
    private String name = "root";
    private FileEntry[] children;
    
    
    public RootFileEntry()
    {    
    }
    
    
    public RootFileEntry(String name)
    {
        this.name = name;
    }
    
    
    /**
     * The array is stored as given, and the children are not linked back to this entry as their
     * parent.
     */
    public void setChildren(FileEntry[] children)
    {
        this.children = children;
    }
    
           
    public boolean isRoot()
    {
        return true;
    }
    
    
    public String getFilename()
    {
        return this.name;
    }
    
    
    public String getAbsolutePath()
    {
        return "root";
    }
    

    public long getElapsedTime()
    {
        return 0; 
    }

    
    public String getElapsedTimeAsString()
    {
        return "";
    }
    
    
    public long getLastModified()
    {
        return 0;
    }
    
    
    public long getFileSize()
    {
        return 0;
    }
    
    
    public int getAttributes()
    {
        return 0;
    }
    
    
    public boolean exists()
    {
        return true;
    }
    
    
    public boolean isFloppyDrive()
    {
        return false;
    }


    public boolean isDrive()
    {
        // Reported as a drive but not as a directory, so tests on isDirectory do not treat it as a
        // folder.
        return true;
    }
    
    
    public boolean isDirectory()
    {
        return false;
    }
    
    
    public boolean isFile()
    {
        return false;
    }
    
    
    public FileEntry[] getChildren()
    {
        // Returns null until setChildren has been called.
        return this.children;
    }
    
    
    public byte[] readFile() throws FileTransferException
    {
        return null;
    }
    
       
    public int getChildCount()
    {
        // Null children count as zero, whereas getChildren returns the null itself.
        if(this.children == null)
            return 0;
        return this.children.length;
    }
    
    
    /**
     * Ignores the argument, so getParent stays null and isRoot stays true.
     */
    public void setParent(FileEntry parent)
    {
    }
    
    
    public FileEntry getParent()
    {
        return null;
    }

    
    public FileEntry createDirectory(String filename) throws FileTransferException
    {
        return null;
    }
    
    
    public void writeFile(String filename, byte[] fileImage, long lastModified) throws FileTransferException
    {
    }
        
    
    public boolean containsDirectory(String directoryName)
    {
        return false;
    }


    public boolean containsFile(String fileName)
    {
        return false;
    }
    
    
    public FileEntry getDirectory(String directoryName)
    {
        return null;
    }
    
    
    public FileEntry getFile(String fileName)
    {
        return null;
    }

    
    public void addFileTransferListener(FileTransferListener listener)
    {
    }


    public void removeFileTransferListener(FileTransferListener listener)
    {
    }


    public void delete() 
    {
    }


    public void rename(String newFilename) 
    {
    }
}
