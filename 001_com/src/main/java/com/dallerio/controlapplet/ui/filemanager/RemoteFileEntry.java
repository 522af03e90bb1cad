/*
 * Represents one file or directory on a remote unit. Each operation opens a fresh FileClient to
 * the unit's address, issues one remote command and disconnects in a finally block. Paths use
 * backslash separators and are built by appending a child name to the parent's absolute path. A
 * listing fills the cached children array and links each child to this entry as its parent; the
 * lookup methods and getChildCount reuse that array. During reads and writes an inner listener
 * relays block progress from the client to the registered FileTransferListeners, after a start
 * event that carries the expected size.
 */
package com.dallerio.controlapplet.ui.filemanager;

import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.event.FileTransferListener;
import com.dallerio.controlapplet.exception.FileTransferException;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient.FileInfo;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class RemoteFileEntry implements FileEntry, Serializable
{
    /**
     * The constructor assigns only FILE or DIRECTORY.
     */
    private static enum Type {UNKNOWN, FILE, DIRECTORY, DRIVE, FLOPPYDRIVE};
    
    /**
     * Display pattern: four-digit year, month and day, a space, then 24-hour time to the second.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
    
    private String absolutePath;
    private FileInfo fileInfo;
    private JAddress jAddress;
    /**
     * One listener per entry, added to a client when a read or write starts and removed in that
     * transfer's finally block.
     */
    private ThisFileClientListener fileClientListener = new ThisFileClientListener();
    
    private FileEntry parent;
    /**
     * Null until getChildren succeeds; a failed listing leaves it as it was.
     */
    private FileEntry[] children;
        
    private final Vector<FileTransferListener> listeners = new Vector<FileTransferListener>();
        
    private Type type = Type.UNKNOWN;
    
    /**
     * Clients of the transfers in progress, set and cleared under this entry's monitor.
     */
    private FileClient writingFileClient;
    private FileClient readingFileClient;
    private String readFilename;
    
    
    public RemoteFileEntry(JAddress jAddress, String absolutePath, FileInfo fileInfo)
    {
        this.absolutePath = absolutePath;
        this.fileInfo = fileInfo;
        this.jAddress = jAddress;
             
        // Bit 0x10 of the attributes marks a directory: attributes 0x11 give DIRECTORY, while 0x01
        // gives FILE.
        if((fileInfo.getAttributes() & 0x10) > 0)
            this.type = Type.DIRECTORY;
        else
            this.type = Type.FILE;
    }
    
    
    public boolean isRoot()
    {
        // An entry with no parent set is the top of its tree; children created by getChildren
        // always get one.
        return(parent == null);
    }
    
    
    public String getFilename()
    {
        return this.fileInfo.getFilename();
    }
    
    
    public String getAbsolutePath()
    {
        return this.absolutePath;
    }
    

    public long getElapsedTime()
    {
        // Scales the stored time by 1000, so 1,500 becomes 1,500,000, the same millisecond form
        // that getElapsedTimeAsString passes to Date.
        return this.fileInfo.getTime() * 1000; 
    }
    
    
    public String getElapsedTimeAsString()
    {
        return dateFormat.format(new Date(this.fileInfo.getTime() * 1000));
    }
    
    
    public long getLastModified()
    {
        return this.fileInfo.getModified();
    }
    
    
    public long getFileSize()
    {
        return this.fileInfo.getLength();
    }
    
    
    public int getAttributes()
    {
        return this.fileInfo.getAttributes();
    }
    
    
    public boolean exists()
    {
        // Reports true without contacting the unit.
        return true;
    }
    
    
    public boolean isFloppyDrive()
    {
        return this.type == Type.FLOPPYDRIVE;
    }


    public boolean isDrive()
    {
        return this.type == Type.DRIVE;
    }
    
    
    public boolean isDirectory()
    {
        return (this.type == Type.DIRECTORY);
    }
    
    
    public boolean isFile()
    {
        return(this.type == Type.FILE);
    }
    
    
    public byte[] readFile() throws FileTransferException, InterruptedException
    {
        FileClient client = new FileClient(this.jAddress);
        // Recording the client under the monitor lets the finally block clear it only if no later
        // read has replaced it.
        synchronized(this)
        {
            this.readingFileClient = client;
        }
        client.addListener(this.fileClientListener);
        // Listeners receive the length from the listing's file info before any block arrives.
        this.fireStartFileRead(new byte[this.fileInfo.getLength()].length);
      
        // Files directly below the root are addressed by name only
        if(this.getParent().isRoot())
            this.readFilename = this.getFilename();
        else
            this.readFilename = this.getAbsolutePath();
        
        // For example, an entry at \config.ini under the unit root is requested as config.ini,
        // while \data\a.txt keeps its full path.
        try
        {
            client.connect(2);
            return client.readFile(this.readFilename);
        }
        catch(NetworkException e)
        {
            // NetworkException is rewrapped with its message appended, so callers handle only
            // FileTransferException.
            throw new FileTransferException("Failed to read file " + this.getFilename() + "  " + e.getMessage());
        }
        finally
        {
            // Runs after both success and failure, so the connection is closed and the listener
            // detached before the method returns or throws.
            client.disconnect();
            client.removeListener(this.fileClientListener);
            
            synchronized(this)
            {
                if(this.readingFileClient == client)
                    this.readingFileClient = null;
            }
        }
    }
    
       
    public FileEntry[] getChildren() throws InterruptedException
    {
        FileClient client = new FileClient(this.jAddress);
        ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
        ArrayList<FileInfo> directoryList = null;
        
        try
        {
            client.connect(2);
            directoryList = client.readDirectory(this.absolutePath);
        }
        catch(NetworkException e)
        {
            // A failed listing returns an empty array and leaves children unchanged, so the lookup
            // methods try the listing again on their next call.
            return new FileEntry[0];
        }
        finally
        {
            client.disconnect();
        }
        
        
        for(FileInfo fileInfo : directoryList)
        {
            // The current and parent directory markers are dropped so that only real entries
            // become children.
            if(fileInfo.getFilename().equals(".") || fileInfo.getFilename().equals(".."))
                continue;
            
            fileList.add(fileInfo);
        }
        
        this.children = new FileEntry[fileList.size()];
        for(int i = 0; i < this.children.length; i++)
        {
            FileInfo fileInfo = fileList.get(i);
            // Joins without doubling the separator: the root path \ plus a.txt gives \a.txt, while
            // \data gives \data\a.txt.
            if(this.absolutePath.endsWith("\\"))
                this.children[i] = new RemoteFileEntry(this.jAddress, this.absolutePath + fileInfo.getFilename(), fileInfo);
            else
                this.children[i] = new RemoteFileEntry(this.jAddress, this.absolutePath + "\\" + fileInfo.getFilename(), fileInfo);
            // Each child needs its parent link, because isRoot and readFile depend on it.
            this.children[i].setParent(this);
        }
        
        // Directories come first; see sort.
        this.children = this.sort(this.children);
        
        return this.children;
    }
    
        
    public int getChildCount()
    {
        // Counts the children cached by the last successful getChildren.
        return this.children.length;
    }
    
    
    public void setParent(FileEntry parent)
    {
        this.parent = parent;
    }
    
    
    public FileEntry getParent()
    {
        return this.parent;
    }

    
    public FileEntry createDirectory(String filename) throws FileTransferException, InterruptedException
    {
        String fullTargetFilename = null;
        
        // Only FILE entries are refused; any other type goes ahead.
        if(this.type == Type.FILE)
            throw new FileTransferException("Trying to create a directory in a file entry.");
        
        FileClient client = new FileClient(this.jAddress);
        
        if(this.absolutePath.endsWith("\\"))
            fullTargetFilename = this.absolutePath + filename;
        else
            fullTargetFilename = this.absolutePath + "\\" + filename;
 
        try
        {
            client.connect(3);
            client.makeDirectory(fullTargetFilename);
        }
        catch(NetworkException e)
        {
            client.disconnect();
            throw new FileTransferException("Failed to create directory file " + filename + "  " + e.getMessage());
        }
        finally
        {
            client.disconnect();
        }
        
        // The new entry is built locally rather than re-listed. Attributes 16 set bit 0x10, so it
        // is typed DIRECTORY, with zero length and time. It gets no parent link.
        FileInfo fileInfo = client.new FileInfo(filename, 0, 0L, 16);
        return new RemoteFileEntry(this.jAddress, fullTargetFilename, fileInfo);
    }
    
    
    public void writeFile(String filename, byte[] fileImage, long lastModified) throws FileTransferException, InterruptedException
    {
        if(this.type == Type.FILE)
            throw new FileTransferException("Trying to copy to a file entry.");
        
        // The start event carries the image length before connecting, so listeners see it even if
        // the connection then fails.
        this.fireStartFileWrite(fileImage.length);
        
        synchronized(this)
        {
            this.writingFileClient = new FileClient(this.jAddress);
        }
        this.writingFileClient.addListener(this.fileClientListener);
        
        String fullTargetFilename = null;
        
        if(this.absolutePath.endsWith("\\"))
            fullTargetFilename = this.absolutePath + filename;
        else
            fullTargetFilename = this.absolutePath + "\\" + filename;
        
        try
        {
            this.writingFileClient.connect(3);
            // The modification time is divided by 1000 and narrowed to int, so 1,234,567 becomes
            // 1,234.
            this.writingFileClient.writeFile(fullTargetFilename, fileImage, (int)(lastModified / 1000));
        }
        catch(NetworkException e)
        {
            throw new FileTransferException("Failed to write file " + filename + "  " + e.getMessage());
        }
        finally
        {
            this.writingFileClient.disconnect();
            this.writingFileClient.removeListener(this.fileClientListener);
            
            synchronized(this)
            {
                this.writingFileClient = null;
            }
        }
    }
    
    
    /**
     * Orders entries in two passes, directories first and then everything else, and each group
     * keeps its listing order; for [a.txt, bin, b.txt, lib] the result is [bin, lib, a.txt,
     * b.txt].
     */
    private FileEntry[] sort(FileEntry[] fileEntries)
    {
        FileEntry[] sorted = new FileEntry[fileEntries.length];
        int i = 0;
        
        for(FileEntry entry : fileEntries)
        {
            if(entry.isDirectory())
            {
                sorted[i] = entry;
                i++;
            }
        }
        
        for(FileEntry entry : fileEntries)
        {
            if(!entry.isDirectory())
            {
                sorted[i] = entry;
                i++;
            }
        }
        
        return sorted;
    }


    public boolean containsDirectory(String directoryName) throws InterruptedException
    {
        // Lists lazily on first use; if that listing fails, children stays null and the second
        // check returns false.
        if(this.children == null)
            this.getChildren();
        if(this.children == null)
            return false;
      
        for(FileEntry entry : this.children)
        {
            if(!entry.isDirectory())
                continue;
            // Names compare without regard to case, so Data matches DATA.
            if(entry.getFilename().equalsIgnoreCase(directoryName))
                return true;
        }
       
        return false;
    }


    public boolean containsFile(String fileName) throws InterruptedException
    {
        // Same lazy listing as containsDirectory, but only FILE entries are matched.
        if(this.children == null)
            this.getChildren();
        if(this.children == null)
            return false;
        
        for(FileEntry entry : this.children)
        {
            if(!entry.isFile())
                continue;
            if(entry.getFilename().equalsIgnoreCase(fileName))
                return true;
        }
        
        return false;
    }
    
    
    public FileEntry getDirectory(String directoryName) throws InterruptedException
    {
        if(this.children == null)
            this.getChildren();
        // Null here means the listing failed.
        if(this.children == null)
            return null;
        
        for(FileEntry entry : this.children)
        {
            if(!entry.isDirectory())
                continue;
            if(entry.getFilename().equalsIgnoreCase(directoryName))
                return entry;
        }
        
        return null;
    }
    
    
    public FileEntry getFile(String fileName) throws InterruptedException
    {
        // Same lazy listing and case-insensitive match as getDirectory, restricted to FILE
        // entries.
        if(this.children == null)
            this.getChildren();
        if(this.children == null)
            return null;
        
        for(FileEntry entry : this.children)
        {
            if(!entry.isFile())
                continue;
            if(entry.getFilename().equalsIgnoreCase(fileName))
                return entry;
        }
        
        return null;
    }

    
    public void addFileTransferListener(FileTransferListener listener)
    {
        // Guarded by the lock that the fire methods hold, so listeners are not added or removed
        // while events are being delivered.
        synchronized(this.listeners)
        {
            this.listeners.add(listener);
        }
    }


    public void removeFileTransferListener(FileTransferListener listener)
    {
        synchronized(this.listeners)
        {
            this.listeners.remove(listener);
        }
    }
    
    
    private void fireStartFileRead(int fileSize)
    {
        // Listeners run on the calling thread while this lock is held.
        synchronized(listeners)
        {
            for(Iterator<FileTransferListener> iterator = this.listeners.iterator(); iterator.hasNext();)
                iterator.next().startRead(fileSize);
        }
    }
    
    
    private void fireBytesRead(int bytes)
    {
        synchronized(listeners)
        {
            for(Iterator<FileTransferListener> iterator = this.listeners.iterator(); iterator.hasNext();)
                iterator.next().bytesProcessed(bytes);
        }
    }
    
    
    private void fireStartFileWrite(int fileSize)
    {
        synchronized(listeners)
        {
            for(Iterator<FileTransferListener> iterator = this.listeners.iterator(); iterator.hasNext();)
                iterator.next().startWrite(fileSize);
        }
    }


    public void delete() throws FileTransferException, InterruptedException
    {
        FileClient client = new FileClient(this.jAddress);
        
        try
        {
            client.connect(3);
            // The same delete command is sent for any entry type, using the full path.
            client.deleteFile(this.absolutePath);
        }
        catch(NetworkException e)
        {
            throw new FileTransferException("Failed to delete file " + this.getFilename() + "  " + e.getMessage());
        }
        finally
        {
            client.disconnect();
        }
    }


    public void rename(String newFilename) throws FileTransferException, InterruptedException
    {
        String filename = this.getFilename();
        // Replace only the last path element, not every occurrence of the name
        String newPath = this.absolutePath.endsWith(filename)
                ? this.absolutePath.substring(0, this.absolutePath.length() - filename.length()) + newFilename
                : this.absolutePath.replace(filename, newFilename);
        FileClient client = new FileClient(this.jAddress);
        
        try
        {
            client.connect(3);
            client.renameFile(this.absolutePath, newPath);
        }
        catch(NetworkException e)
        {
            throw new FileTransferException("Failed to rename file " + this.getFilename() + "  " + e.getMessage());
        }
        finally
        {
            client.disconnect();
        }
    }


    /**
     * Relays the client's per-block callbacks from both reads and writes to this entry's listeners
     * as bytesProcessed; the open and termination callbacks are ignored.
     */
    private class ThisFileClientListener implements FileClientListener, Serializable
    {
        public void fileOpened(int fileSize)
        {
        }

        
        public void blockProcessed(int blockSize)
        {
            // Passes each block's size, not a running total.
            RemoteFileEntry.this.fireBytesRead(blockSize);
        }

        
        public void fileConnectionTerminated()
        {
        }
    }
    
}
