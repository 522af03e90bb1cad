/*
 * Gives file access to a RollCall unit through a JRPFileClient opened on a connected session with
 * request flag 8. Each file operation is synchronized and first checks that a client exists,
 * throwing NetworkException when it does not. Directory entries arrive through onFileDir while
 * readDirectory waits, and are collected in a list that is reused between calls. Open and block
 * progress go to every general listener and to the listeners registered under the filename last
 * set by readFileAttributes, readFile or writeFile. A back-channel hang-up notifies listeners and
 * then drops the client.
 */
package com.dallerio.controlapplet.rollcall.clients;

import com.dallerio.controlapplet.common.MultiHashMap;
import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.library.time.DosTime;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCFileInfoHdrStr;
import com.dallerio.rollcall.jrpclassset.JRPConnectedSession;
import com.dallerio.rollcall.jrpclassset.JRPFileClient;
import com.dallerio.rollcall.jrpclassset.NetworkException;
import com.dallerio.rollcall.jrpclassset.SessionManagementCallbacks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FileClient implements JRPFileClient.FileCallbacks, SessionManagementCallbacks, Serializable
{
    private static Logger logger = Logger.getLogger(FileClient.class);
	
	public static final int BLOCK_SIZE_408 = 408;
	/**
	 * BLOCK_SIZE_227 is the initial value of maxBlockSize.
	 */
	public static final int BLOCK_SIZE_227 = 227; //The default block size used by file transfers.
	public static final int BLOCK_SIZE_64 = 64; 
	

	/**
	 * 0 returns instantly if connected
	 * 1 sends ifconfig first so the device doesn't forget about us
	 * 2 disconnect and do a fresh connectPolicy
	 */
    private static int globalConnectPolicy = 0;
    /**
     * Static and applied only inside connect, so a change affects clients connected afterwards,
     * not ones already connected.
     */
    private static int maxBlockSize = BLOCK_SIZE_227;
	
    private JAddress unitAddress;
    /**
     * Cleared and refilled by each readDirectory, which returns this same object, so a list a
     * caller kept is emptied by the next listing.
     */
    private ArrayList<FileInfo> directoryListing = new ArrayList<FileInfo>();

    /**
     * Chooses which per-file listeners the fire methods notify; it is overwritten by each read,
     * attribute or write call, and by nothing else.
     */
    private String filename;
    
    /**
     * Both listener collections are iterated under their own lock, so callbacks run while that
     * lock is held.
     */
    private final Vector<FileClientListener> listeners = new Vector<FileClientListener>();
    private final MultiHashMap<String, FileClientListener> fileListeners = new MultiHashMap<String, FileClientListener>();
    
    /**
     * Null means disconnected; set by connect and cleared by disconnect or a back-channel hang-up.
     */
    private volatile JRPFileClient fileClient;
    
    /**
     * Values other than 0, 1 or 2 fall back to 0, and the result applies to every instance's
     * connect(int).
     */
    public static void setConnectPolicy(int policy)
    {
        if (policy != 0
         && policy != 1
         && policy != 2)
        {
            policy = 0;
        }
        globalConnectPolicy = policy;
    }
    
    /**
     * No range check; takes effect at the next connect.
     */
    public static void setMaxBlockSize(int maxBlockSize)
    {
    	FileClient.maxBlockSize = maxBlockSize;
    }
    
    public FileClient(RollCallElement newUnit)
    {
    	this.unitAddress = newUnit.getJAddress();
    }

    public FileClient(JAddress jAddress)
    {
    	this.unitAddress = jAddress;
    }
    
    public void connect(int userLevel) throws NetworkException, InterruptedException
    {
        connect(userLevel, globalConnectPolicy);
    }
    public void connect(int userLevel, int connectPolicy) throws NetworkException, InterruptedException 
    {
    	logger.debug("connect");
    	// Passes this object for session callbacks, so hang-ups reach onBCSessionHangup.
    	JRPConnectedSession session = JRPConnectedSession.getConnectedSession(unitAddress, 8, userLevel, connectPolicy, this);
    	fileClient = new JRPFileClient(session, this);
    	fileClient.setMaxBlockSize(maxBlockSize);	    	
    }
    
    /**
     * Reads the volatile field once and returns that copy, so a concurrent hang-up cannot null it
     * during the caller's operation.
     */
    private JRPFileClient connectedClient(String task) throws NetworkException
    {
        JRPFileClient client = fileClient;
        if(client == null)
        {
            NetworkException e = new NetworkException(unitAddress, task+": No Connection");
            logger.error(e);
            throw e;
        }
        return client;
    }
    
    public void disconnect()
    {
        logger.debug("disconnect");
        // Copies the field before the null check, so a concurrent hang-up cannot turn the check
        // into a null dereference.
        JRPFileClient client = fileClient;
        if(client != null)
        { 
            client.disconnect();
        } 
        fileClient = null;
    }
    
    public boolean isConnected()
    {
        return fileClient != null;
    }

    public void addListener(FileClientListener listener)
    {
        synchronized(listeners)
        {
            listeners.add(listener);
        }
    }
    
    public void removeListener(FileClientListener listener)
    {
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
    }
    
    public void addFileListener(FileClientListener listener, String filename)
    {
        synchronized(fileListeners)
        {
            fileListeners.put(filename, listener);
        }
    }
    
    public void removeFileListener(FileClientListener listener, String filename)
    {
        synchronized(fileListeners)
        {
            fileListeners.removeValue(filename, listener);
        }
    }
    
    /**
     * Synchronized so two listings cannot interleave in the shared list; onFileDir appends while
     * getDirListing runs.
     */
    public synchronized ArrayList<FileInfo> readDirectory(String path) throws NetworkException, InterruptedException
    {
        logger.debug("readDirectory");
        JRPFileClient client = connectedClient("Read Directory");
        directoryListing.clear();
        client.getDirListing(path);
        
        return directoryListing;
    }
    
    public synchronized void makeDirectory(String path) throws NetworkException, InterruptedException
    {
        logger.debug("readDirectory");
        JRPFileClient client = connectedClient("Make Directory");
        client.setMakeDirectory(path);
    }
    
    /**
     * Returns null when the unit gives no header; filename is recorded first so progress callbacks
     * reach this path's listeners.
     */
    public synchronized FileInfo readFileAttributes(String path) throws InterruptedException, NetworkException
    {
        logger.debug("readFileAttributes " + path);
        JRPFileClient client = connectedClient("Read File Attributes");
        filename = path;
        JRCFileInfoHdrStr fileinfo = client.getFileAttributes(path);
        if(fileinfo != null)
        {
            return new FileInfo(filename, fileinfo.getLength(), fileinfo.getTime(), fileinfo.getAttrib());
        }
        else
        {
            return  null;
        }
    }
    
    public synchronized void renameFile(String oldPath, String newPath) throws NetworkException, InterruptedException
    {
        logger.debug("renameFile " + oldPath + " to " + newPath);
        JRPFileClient client = connectedClient("Rename File");
        client.setFileRename(oldPath, newPath);
    }
    
    /**
     * Records the path so open and block callbacks during the read reach listeners registered for
     * it.
     */
    public synchronized byte[] readFile(String path) throws NetworkException, InterruptedException
    {
    	logger.debug("readFile " + path);
        JRPFileClient client = connectedClient("Read File");
        filename = path;
        return client.readFile(path);
    }

    /**
     * Same as readFile, passing a requested size along with the path.
     */
    public synchronized byte[] readFile(String path, int sizeToRead) throws NetworkException, InterruptedException
    {
    	logger.debug("readFile " + path);
        JRPFileClient client = connectedClient("Read File");
        filename = path;
        return client.readFile(path, sizeToRead);
    }

    public void writeFile(String path, byte[] fileData) throws NetworkException, InterruptedException
    {
    	// Uses a timeout of 0.
    	writeFile(path, fileData, 0);
    }
    public synchronized void writeFile(String path, byte[] fileData, int timeout) throws NetworkException, InterruptedException
    {
    	logger.debug("writeFile " + path);
        JRPFileClient client = connectedClient("Write File");
        // Null data returns quietly, but only after the connection check, so a disconnected client
        // still throws.
        if (fileData == null) return;
        filename = path;
        // Listeners get fileOpened with the data length before any transfer starts.
        fireFileOpened(fileData.length);
        client.writeFile(path, fileData, timeout);
    }
    
    public synchronized void deleteFile(String path) throws NetworkException, InterruptedException
    {
    	logger.debug("deleteFile " + path);
        JRPFileClient client = connectedClient("Delete File");
        client.setFileDelete(path);
    }
    
    /**
     * Appends without clearing; readDirectory clears the list before each request.
     */
    public void onFileDir(JRCFileInfoHdrStr fileInfo, String string)
    {
        logger.debug("Callback onFileDir: "+this.hashCode());
        logger.debug(fileInfo);
        directoryListing.add(new FileInfo(string, fileInfo.getLength(), fileInfo.getTime(), fileInfo.getAttrib()));
    }
    
    public void onFileOpen(int fileSize)
    {
        fireFileOpened(fileSize);
    }
    
    public void onBlockProcessed(int blockNumber)
    {
        fireBlockProcessed(blockNumber);
    }
    
    private void fireFileOpened(int fileSize)
    {
        synchronized(listeners)
        {
            for ( FileClientListener listener : listeners)
            {
                listener.fileOpened(fileSize); 
            }
        }
        // getValues gives null when no listener is registered under the current filename, hence
        // the check.
        synchronized(fileListeners)
        {
            if(fileListeners.getValues(filename) != null)
            {
                for ( FileClientListener listener : fileListeners.getValues(filename))
                {
                    listener.fileOpened(fileSize); 
                }
            }
        }
    }
    
    private void fireBlockProcessed(int blockNumber)
    {
        synchronized(listeners)
        {
            for ( FileClientListener listener : listeners)
            {
                listener.blockProcessed(blockNumber); 
            } 
        }
        synchronized(fileListeners)
        {
            if(fileListeners.getValues(filename) != null)
            {
                for ( FileClientListener listener : fileListeners.getValues(filename))
                {
                    listener.blockProcessed(blockNumber); 
                } 
            }
        }
    }

    private void fireSessionTerminated()
    {
        synchronized(listeners)
        {
            for ( FileClientListener listener : listeners)
            {
                listener.fileConnectionTerminated();
            } 
        }
        synchronized(fileListeners)
        {
            if(fileListeners.getValues(filename) != null)
            {
                for ( FileClientListener listener : fileListeners.getValues(filename))
                {
                    listener.fileConnectionTerminated();
                } 
            }
        }
    }
    
    public void onBCSessionHangup(int arg0, String arg1)
    {
        // Listeners are told before the client is dropped, so isConnected still reports true
        // during their callbacks.
        fireSessionTerminated();
        fileClient = null;
    }
    
    /**
     * Inner (non-static) class, so each instance keeps a reference to the FileClient that created
     * it.
     */
    public class FileInfo implements Serializable
    {
        private String filename;
        private int length;
        private long modified;
        private long elapsedTime;
        private int attributes;

        public FileInfo(String filename, int length, long modified, int attributes)
        {
            this.filename = filename;
            this.length = length;
            this.modified = modified;
            this.attributes = attributes;

            // When bit 0x1000 of the attributes is set, the two 16-bit halves of modified are
            // swapped before the DOS-time conversion, e.g. 0x1234ABCD becomes 0xABCD1234, and the
            // milliseconds are divided by 1000 to give seconds; otherwise modified is used
            // unchanged.
            if ((attributes & 0x1000) > 0)
            {
                //convert dostime
                long dostime = ((modified & 0xFFFF) << 16) | ((modified >> 16) & 0xFFFF);
                elapsedTime = DosTime.convertDosToMillis(dostime) / 1000;
            }
            else
            {
                elapsedTime = modified;
            }
        }
        
        /**
         * Returns the converted value, which is in seconds when the attribute bit was set;
         * getModified returns the raw value.
         */
        public long getTime()
        {
            return elapsedTime;
        }
        
        public int getAttributes()
        {
            return attributes;
        }
        
        public int getLength()
        {
        	return length;
        }
        public String getFilename()
        {
            return filename;
        }
        
        public long getModified()
        { 
            return modified;
        } 
    }
}
