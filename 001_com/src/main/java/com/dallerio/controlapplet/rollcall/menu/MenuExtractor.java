/*
 * Builds a unit's menu set, preferring the local MenuCacher copy and fetching from the unit only
 * what the cache can't supply. getFastMenuSet reads a cached menu file and an optional
 * changed-menu file from the unit's file server and merges them, while getMenuSet talks to the
 * unit through a ControlMenuClient and either downloads every menu or re-requests only entries not
 * marked cacheable. Freshly fetched sets are written back to MenuCacher, and failures are reported
 * to the ProgressTracker before null is returned. The class also registers itself as a file and
 * menu listener so client callbacks drive the progress display. The error field is cleared at the
 * start of getFastMenuSet and set only by getChangedMenuFile.
 */
package com.dallerio.controlapplet.rollcall.menu;

import com.dallerio.controlapplet.common.ProgressTracker;
import com.dallerio.controlapplet.common.Utility;
import com.dallerio.controlapplet.event.FileClientListener;
import com.dallerio.controlapplet.event.MenuClientListener;
import com.dallerio.controlapplet.rollcall.ConnectOptions;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.clients.FileClient;
import com.dallerio.controlapplet.rollcall.clients.FileClientFactory;
import com.dallerio.controlapplet.rollcall.network.RollCallElement;
import com.dallerio.rollcall.jrcconcepts.JAddress;
import com.dallerio.rollcall.jrollfluid.JRCIdStr;
import com.dallerio.rollcall.jrpclassset.JRPFileClient;
import com.dallerio.rollcall.jrpclassset.JRPImplicitSession;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MenuExtractor implements FileClientListener, MenuClientListener
{
    /**
     * Shared by all instances; used for warnings and errors that go to the log as well as to the
     * progress tracker.
     */
    private static Logger logger = Logger.getLogger(MenuExtractor.class);

    /**
     * Obtained from MenuCacher.getInstance, so every extractor reads and writes the same cache.
     */
    private MenuCacher menuCacher;	

    private RollCallElement unit;

    private ConnectOptions connectOptions;
    private ProgressTracker progressTracker;
    /**
     * Reset before each download and counted up both by the menuReceived callback and by the
     * refetch loop in getMenuSet.
     */
    private int menusReceived;
    /**
     * Replaced on every file fetch, and the file server is released in that fetch's finally block.
     */
    private FileClient fileClient;
    /**
     * Lets getFastMenuSet tell a failed changed-file fetch from a file that simply doesn't exist,
     * since both return null.
     */
    private boolean error;
	
    public MenuExtractor(RollCallElement unit, ConnectOptions connectOptions, ProgressTracker progressTracker) {
        menuCacher = MenuCacher.getInstance();
        this.unit = unit;
        this.connectOptions = connectOptions;
        this.progressTracker = progressTracker;
    }
	
    /**
     * Returns whether fast-menus listed in the cached and change-log files are
     * available (either cached copies or can be read from the unit)
     */
    public boolean fastMenusAvailable() {
        // All three conditions must hold: the unit supports file-based menus, the user level is
        // exactly 2, and the fast-menus option is on.
        return unit.supportsFileBasedMenus() && (connectOptions.getUserLevel() == 2) && connectOptions.getFastMenus();
    }

    /**
     * Returns null without notifying the tracker when fast menus aren't available. On every other
     * failure path the called method has already reported the problem before null is returned.
     */
    public Vector<MenuEntry> getFastMenuSet() throws InterruptedException {
        Vector<MenuEntry> newMenuset = null;
        error = false;
		
        if (!fastMenusAvailable()) {
            return null;		// Can't do them this way
        }
		
        // A null result from readMenus, which is keyed by unit ID, command set, user level and
        // unit timestamp, counts as a cache miss and falls through to reading files from the unit.
        if (connectOptions.getMenuSource() == ConnectOptions.MENU_FROM_LOCAL_CACHE) {	
            // read from the local menu cache
            newMenuset = menuCacher.readMenus(unit.getUnitID(), unit.getCmdSet(), connectOptions.getUserLevel(), unit.getTimestamp());
        }
		
        // The set written to the cache is built after mergeUncachables only. The full merge with
        // the changed file happens after writing, and a second conversion produces the returned
        // set, so what is cached and what is returned can differ.
        if (newMenuset == null) {
            // not cached so need to read cached file from unit
            CachedMenuFile cachedFile = getCachedMenuFile();
            if (cachedFile == null) {
                return null; 	// Error has already been sent by called method
            }
			
            // we've got the cached one, try to get the changed file
            ChangedMenuFile changedFile = getChangedMenuFile();
            if (changedFile != null) {
                // merge 'uncachables'
                cachedFile.mergeUncachables(changedFile);
            }
			
            // set if errors on changedFile
            if (error) {
                return null; 		// Error has already been sent by called method
            }
			
            // Menuset with partials lines and uncached menus merged.
            newMenuset = cachedFile.convertMenuLinesToMenuEntries();
            // Applied before the set is written to the cache.
            Utility.confirmPartialReturns(newMenuset);
			
            // now cache it
            try {
                menuCacher.writeMenus(unit.getUnitID(), unit.getCmdSet(), connectOptions.getUserLevel(), newMenuset, unit.getTimestamp());		
            } catch (IOException e) {
                progressTracker.notifyException("Failed to cache the menus:", e);
                return null;
            }
			
            // and finally merge changed into non-changed for menuset view
            if (changedFile != null) {
                cachedFile.merge(changedFile);	
            }
			
            return cachedFile.convertMenuLinesToMenuEntries();
        
        } else {
            // we've got the cached from the menu cacher, we still need the changed

            // try to get the changed from the file server
            ChangedMenuFile changedFile = getChangedMenuFile();
			
            if (error) {
                return null; 		// Error has already been sent by called method
            }
			
            if (changedFile != null) {
                // convert
                Vector<MenuEntry> changedMenus = changedFile.convertMenuLinesToMenuEntries();
				
                if ((changedMenus != null) && (changedMenus.size() > 0)) {
                    // run through changed using it to replace/recreate cached
                    for (int i = 0; i < newMenuset.size(); i++) {
                        MenuEntry me = newMenuset.get(i);
                        MenuEntry chme = changedMenus.get(0);	// changedMenus is in index order
						
                        if (me.menuIndex == chme.menuIndex) {
                            // menu from cache needs partial number from partial line
                            chme.partialNumber = me.partialNumber;
							
                            // replace the cached menu with the changed one
                            newMenuset.set(i, chme);
							
                            // and get the next changed menu
                            changedMenus.remove(0);
                            if (changedMenus.isEmpty()) {
                                break;	// all are now merged
                            }
                        }
                    }
				}
                return newMenuset;
            }
            return newMenuset;
        }
    }
	
	
    /**
     * Gets the full menu set, will take longer for larger sets of menus
     * depending on the speed of the unit and user level being accessed.
     * @return the menu entries, or null on failure
     */
    public Vector<MenuEntry> getMenuSet() throws InterruptedException {
        Vector<MenuEntry> newMenuset = null;
        error = false;
		
        // The cached set is returned as-is only when every entry is cacheable; otherwise it is
        // kept and only its uncacheable entries are fetched again from the unit.
        if (connectOptions.getMenuSource() == ConnectOptions.MENU_FROM_LOCAL_CACHE) {	
            // read from the local menu cache
            newMenuset = menuCacher.readMenus(unit.getUnitID(), unit.getCmdSet(), connectOptions.getUserLevel(), unit.getTimestamp());
            if (newMenuset != null) {
                int uncacheables = 0;
                for (MenuEntry entry: newMenuset) {
                    if (!entry.cacheable) {
                        uncacheables++;
                    }
                }
                if (uncacheables == 0) {
                    return newMenuset;	// all menus cached no extract needed
                }
            }
        }
		
        ControlMenuClient controlMenuClient;
		
        // Reuses the unit's existing client when there is one and creates one otherwise.
        controlMenuClient = unit.getControlMenuClient();
        if (controlMenuClient == null) {
            controlMenuClient = new ControlMenuClient(unit);
        }
		
        // Remembered so that the finally block disconnects only a connection opened by this call
        // and leaves a caller's open connection alone.
        boolean alreadyConnected = controlMenuClient.isConnected();
		
        if (!alreadyConnected) {
            try {
                    controlMenuClient.connect(connectOptions.getUserLevel());
            } catch (NetworkException e) {
                progressTracker.notifyException("Failed to retrieve the menus:", e);
                return null;
            }
        }
		
        menusReceived = 0;
        // Non-determinate because the number of menus to come isn't known in advance.
        progressTracker.initializeProgress("Extracting Menus...", ProgressTracker.NON_DETERMINATE);
        try {
		
            if (newMenuset == null) {
                // not cached so download them from the unit
				
                // add myself as listener for progress
                controlMenuClient.addMenuListener(this);
                try {
                    newMenuset = controlMenuClient.retrieveMenus();
                    
                    // Applied before caching, so the stored set already includes this step.
                    Utility.confirmPartialReturns(newMenuset);
                    
                    // now cache it and return
                    menuCacher.writeMenus(unit.getUnitID(), unit.getCmdSet(), connectOptions.getUserLevel(), newMenuset, unit.getTimestamp());
                } catch (NetworkException e) {
                    progressTracker.notifyException("Failed to retrieve the menus:", e);
                    return null;
                } catch (IOException e) {
                    progressTracker.notifyException("Failed to cache the menus:", e);
                    return null;
                } finally {
                    controlMenuClient.removeMenuListener(this);
                }
                return newMenuset;
			
            } else {   
                // we've got the cached from the menu cacher, we still need the non-cacheables

                long idx;
                // Starts at -1 so the first getMenu call passes true as its third argument; after
                // that it passes true whenever the partial changes. For example, uncacheable
                // entries in partials 100, 100, 200 pass true, false, true.
                long lastPartial = -1;
                MenuEntry menu;
				
                for (int i = 0; i < newMenuset.size(); i++) {
                    MenuEntry entry = newMenuset.get(i);
					
                    // add to progress tracker
                    if (!entry.cacheable && !entry.isPartialReturn()) {
                        idx = entry.partialNumber;
						
                        try {
                            // The unit is asked by partial number and line offset within that
                            // partial rather than by the absolute menu index.
                            menu = controlMenuClient.getMenu(idx, entry.getLineNumber(), lastPartial != idx);
						
                            menusReceived++;
                            progressTracker.updateProgress(menusReceived);
                        } catch (NetworkException e) {
                            progressTracker.notifyException("Failed to retrieve menu with index: " + entry.menuIndex, e);
                            return null;
                        }
                        // Reached only after a successful fetch, because a NetworkException
                        // returns from the method first.
                        lastPartial = idx;			// save for later
						
                        // A null reply leaves the cached entry in place. A reply whose index
                        // doesn't match is logged and reported as a warning, and the cached entry
                        // is kept.
                        if (menu != null) {
                            if (menu.menuIndex == entry.menuIndex) {
                                // replace the cached menu with the changed one when
                                // indexes match
                                newMenuset.set(i, menu);
                            } else {
                                logger.warn("getMenuSet: Unexpected menu received for: "
                                        + "partial=" + entry.partialNumber + " "
                                        + "index=" + entry.menuIndex);
                                logger.warn(menu);
                                progressTracker.notifyWarning("Wrong or corrupt menu with index: " + entry.menuIndex);
                            }
                        }
                    } else {
                        menusReceived++;
                    }
                }
                // Covers the skipped entries, which were counted without a progress update.
                progressTracker.updateProgress(menusReceived);
                return newMenuset;
            }
        } finally {
            if (!alreadyConnected) {
                controlMenuClient.disconnect();
            }
        }
    }

    /**
     * Picks the file server for a unit in three ways: a unit at port 0 is its own server, a unit
     * with a parent element uses that parent, and otherwise a new element is built at the same
     * address with port 0. The new element's id string is fetched over the network, and null is
     * returned if that fails. An element built this way is not kept, so each call builds a new
     * one.
     */
    private RollCallElement getFileServer(RollCallElement hUnit) throws InterruptedException {
        if (hUnit.getJAddress().getPort() == 0) {
            return hUnit;			// This IS the file server if module is defined by port=0
        } else if (hUnit.getParentElement() != null) {
            return (RollCallElement) hUnit.getParentElement();
        } else {
            // host doesn't exist, construct one from jaddress and create node
            RollCallElement rce;
            JRCIdStr idstr;
			
            // setPort is applied to the new JAddress built from the unit's address, not to the
            // object returned by hUnit.getJAddress().
            JAddress hiUnit = new JAddress(hUnit.getJAddress());
            hiUnit.setPort(0);
            try {
                idstr = JRPImplicitSession.getIdStr(hiUnit);
                rce = new RollCallElement(hiUnit, idstr, "Module");
				
            } catch (NetworkException e) {
                logger.error("getFileServer: " + e.getMessage());
                return null;
            }
			
            return rce;
        }
    }

    /**
     * Returns null after notifying the tracker on any failure, but never sets error;
     * getFastMenuSet checks the null return instead. The listener registration lets fileOpened and
     * blockProcessed drive the determinate progress bar.
     */
    private CachedMenuFile getCachedMenuFile() throws InterruptedException {
        progressTracker.initializeProgress("Extracting cached menus...", ProgressTracker.DETERMINATE);
		
        RollCallElement hFileSvr = getFileServer(unit);
        if (hFileSvr == null) {
            progressTracker.notifyError("Failed to extract the menuset: failed to create file server");
            return null;	
        }
		
        fileClient = FileClientFactory.getFileClient(hFileSvr);
        if (fileClient == null) {
            logger.error("getCachedMenuFile: Failed to connect to file server - " + FileClientFactory.getLastException());
            progressTracker.notifyException("Failed to extract the menuset:", FileClientFactory.getLastException());
            return null;	
        }
		
        String filename = getCachedFilename(unit);
		
        fileClient.addFileListener(this, filename);
        byte[] data;
        try {
            data = fileClient.readFile(filename);
            if (data == null) {
                logger.error("getCachedMenuFile: null data");
                progressTracker.notifyError("Failed to read cached menu file:");
                return null;
            }
        } catch (NetworkException e) {
            logger.error("getCachedMenuFile: Failed to read cached menus - " + e.getMessage());
            progressTracker.notifyException("Failed to extract the cached menus:", e);
            return null;
        } finally {
            // Runs on every path once the client exists, so the listener is removed and the file
            // server released even when the read fails.
            fileClient.removeFileListener(this, filename);
            FileClientFactory.releaseFileClient(hFileSvr);
        }
		
        CachedMenuFile cmf = new CachedMenuFile(data, "Cached Menu File");
		
        // Checked before the length test, which runs only on a file that has passed isValid.
        if (!cmf.isValid()) {
            logger.error("getCachedMenuFile: Invalid menus - " + cmf.getErrorMessage());
            progressTracker.notifyError(cmf.getErrorMessage());
            return null;
        }
		
        if (!cmf.verifyFileLength()) {
            logger.error("getCachedMenuFile: Invalid menus - " + composeFileLengthErrorMessage(cmf));
            progressTracker.notifyError(composeFileLengthErrorMessage(cmf));			
            return null;
        }
		
        return cmf;
    }
	
	
    /**
     * For example, unit ID 42 with command set 7 gives ..\ram\menu\42_7.cmf; the backslash path is
     * passed unchanged to the file server.
     */
    private String getCachedFilename(RollCallElement d) {
        String dirPrefix = "..\\ram\\menu\\";
        String filename = d.getUnitID() + "_" + d.getCmdSet() + ".cmf";
        return dirPrefix + filename;
    }

    private String getChangedFilename(RollCallElement d) {
        String dirPrefix = "..\\ram\\menu\\";
        // Adds the slot number and a fixed _A suffix; the same unit in slot 3 gives
        // ..\ram\menu\42_7_3_A.cmf.
        String filename = d.getUnitID() + "_" + d.getCmdSet() + "_" + d.getSlotNumber() + "_A.cmf";
        return dirPrefix + filename;
    }

    /**
     * Returns null both when there are no changes and on failure; only failures set error, so
     * callers must check error right after calling. A null read, or the exception case the code
     * treats as a missing file, leaves error false.
     */
    private ChangedMenuFile getChangedMenuFile() throws InterruptedException {
        progressTracker.initializeProgress("Extracting menuset...", ProgressTracker.DETERMINATE);
		
        RollCallElement hFileSvr = getFileServer(unit);
        if (hFileSvr == null) {
            error = true;
            logger.error("Failed to extract the menuset: failed to create file server");
            progressTracker.notifyError("Failed to extract the menuset: failed to create file server");
            return null;
        }
		
        fileClient = FileClientFactory.getFileClient(hFileSvr);
        if (fileClient == null) {
            error = true;
            logger.error("getChangedMenuFile: Failed to connect to file server - " + FileClientFactory.getLastException());
            progressTracker.notifyException("Failed to extract the menuset:", FileClientFactory.getLastException());
            return null;
        }
		
        String filename = getChangedFilename(unit);
        ChangedMenuFile cmf = null;
		
        fileClient.addFileListener(this, filename);
        progressTracker.initializeProgress("Extracting changed menus...", ProgressTracker.DETERMINATE);
        try {
            byte[] data = fileClient.readFile(filename);
			
            if (data == null) {
                // no changed menus
            } else {
                // Parsed with MenuFile.COMPRESSED, unlike the cached file.
                cmf = new ChangedMenuFile(data, "Changed Menu File", MenuFile.COMPRESSED);
				
                if (!cmf.isValid()) {
                    error = true;
                    logger.error("getChangedMenuFile: Invalid menus - " + cmf.getErrorMessage());
                    progressTracker.notifyError(cmf.getErrorMessage());
                    return null;
                } else {
                    if (!cmf.verifyFileLength()) {
                        error = true;
                        logger.error("getChangedMenuFile: Invalid menus - " + composeFileLengthErrorMessage(cmf));
                        progressTracker.notifyError(composeFileLengthErrorMessage(cmf));
                        return null;
                    }
                }
            }
		} catch (NetworkException e) {
            if (e instanceof JRPFileClient.FileClientException && ((JRPFileClient.FileClientException) e).getExtendedError() == 2) {
                // File does not exist, not an error
            } else {
                error = true;
                logger.error("getChangedMenuFile: Failed to read changed menus - " + e.getMessage());
                progressTracker.notifyException("Failed to extract the changed menus:", e);
                return null;
            }
        } finally {
            fileClient.removeFileListener(this, filename);
            FileClientFactory.releaseFileClient(hFileSvr);
        }
		
        return cmf;
    }
	
    /**
     * Logs the full text, including unit name and file description, but returns only the length
     * detail for the tracker. For example, reported 4096 and actual 4000 return "Reported length =
     * 4096 bytes\nActual length = 4000 bytes".
     */
    private String composeFileLengthErrorMessage(MenuFile mf) {
        StringBuilder sb = new StringBuilder();
		
        sb.append("Unit ");
        sb.append(unit.getUnitName());
        sb.append(" : ");
        sb.append(mf.getFileDescription());
        sb.append("\n");
		
        StringBuilder errorDetail = new StringBuilder();
        errorDetail.append("Reported length = ");
        errorDetail.append(mf.getReportedFileLength());
        errorDetail.append(" bytes\n");
        errorDetail.append("Actual length = ");
        errorDetail.append(mf.getActualFileLength());
        errorDetail.append(" bytes");
        logger.error(sb.toString() + errorDetail.toString());
        return errorDetail.toString();
    }
	
    /**
     * Called by the ControlMenuClient only while this extractor is registered during a full
     * download; the item itself is not used.
     */
    public void menuReceived(MenuEntry item) {
		
        this.menusReceived++;
        progressTracker.updateProgress(menusReceived);
    }
	
    /**
     * Passes the block count through directly and measures it against the maximum that fileOpened
     * set.
     */
    public void blockProcessed(int blocksScanned) {
        progressTracker.updateProgress(blocksScanned);
    }
	
    public void fileOpened(int blockCount) {
        progressTracker.setProgressMaximum(blockCount);
    }
	
    /**
     * Nothing to do here; failures surface through readFile instead.
     */
    public void fileConnectionTerminated() {
    }
}
