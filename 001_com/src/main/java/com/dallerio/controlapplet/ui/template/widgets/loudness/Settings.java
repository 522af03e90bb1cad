/*
 * Reads and writes loudness widget settings in an ini file, with per-stream thresholds under a
 * "Block" section and a single time zone entry. Each instance adds itself to a static shared
 * collection when built and leaves it on close. When the time zone is set, propagateChanges finds
 * the other live instances on the same path; each one rebuilds its IniFile and fires a "TimeZone"
 * property change to its own listeners. The threshold setters write without notifying anyone.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

import com.dallerio.controlapplet.common.IniFile;
import com.dallerio.library.io.ExtendedFile;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.event.EventListenerList;

public class Settings{

	/**
	 * Synchronized registry of open instances; propagateChanges depends on it to reach other
	 * instances that use the same file.
	 */
	private static Collection<Settings> settingsCollection = Collections.synchronizedCollection(new Vector<Settings>());
	
	private String path;
	private IniFile iniFile;
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * Creates any missing parent directories before the IniFile is built, so the folder exists for
	 * that path.
	 */
	public Settings(String pathArg) {
		path = pathArg;
		File tempFile = new ExtendedFile(pathArg);
		if (!tempFile.exists()) {
			File tempFileParent = tempFile.getParentFile();
			if (tempFileParent != null && !tempFileParent.exists()) tempFileParent.mkdirs();
		}
		iniFile = new IniFile(path);
		// Registration keeps this instance reachable from the static collection until close is
		// called.
		settingsCollection.add(this);
	}
	
	String getPath() {
		return path;
	}
	
	public String getTimeZoneId() {
		// Falls back to the JVM default zone's ID when the file has no entry.
		return iniFile.getStringProperty("TimeZone", "TimeZone", Calendar.getInstance().getTimeZone().getID());
	}
	
	public void setTimeZoneId(String timeZoneId) {
		iniFile.setStringProperty("TimeZone", "TimeZone", timeZoneId);
		// propagateChanges skips the instance that made the change, so its own listeners are not
		// notified.
		propagateChanges();
	}
	
	public int getErrHighMSI(int streamIndex) {
		// The section name comes from the stream index, so stream 2 reads "ErrHighMSI" from
		// "Block2"; the default is 8.
		return iniFile.getIntegerProperty("Block"+streamIndex, "ErrHighMSI", 8);
	}
	
	public void setErrHighMSI(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "ErrHighMSI", iValue);
	}
	
	public int getWarnHighMSI(int streamIndex) {
		return iniFile.getIntegerProperty("Block"+streamIndex, "WarnHighMSI", 4);		
	}
	
	public void setWarnHighMSI(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "WarnHighMSI", iValue);
	}
	
	public int getWarnLowMSI(int streamIndex) {
		return iniFile.getIntegerProperty("Block"+streamIndex, "WarnLowMSI", -4);
	}
	
	public void setWarnLowMSI(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "WarnLowMSI", iValue);
	}
	
	public int getErrLowMSI(int streamIndex) {
		return iniFile.getIntegerProperty("Block"+streamIndex, "ErrLowMSI", -8);
	}
	
	public void setErrLowMSI(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "ErrLowMSI", iValue);
	}
	
	public int getErrHighLRA(int streamIndex) {
		return iniFile.getIntegerProperty("Block"+streamIndex, "ErrHighLRA", 20);
	}
	
	public void setErrHighLRA(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "ErrHighLRA", iValue);
	}
	
	public int getWarnHighLRA(int streamIndex) {
		return iniFile.getIntegerProperty("Block"+streamIndex, "WarnHighLRA", 10);
	}
	
	public void setWarnHighLRA(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "WarnHighLRA", iValue);
	}
	
	/**
	 * True peak limits default to negative values: -2 for error and -5 for warning.
	 */
	public int getErrHighMTPL(int streamIndex) {
		return iniFile.getIntegerProperty("Block"+streamIndex, "ErrHighMTPL", -2);
	}
	
	public void setErrHighMTPL(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "ErrHighMTPL", iValue);
	}
	
	public int getWarnHighMTPL(int streamIndex) {
		return iniFile.getIntegerProperty("Block"+streamIndex, "WarnHighMTPL", -5);
	}
	
	public void setWarnHighMTPL(int streamIndex, int iValue) {
		iniFile.setIntegerProperty("Block"+streamIndex, "WarnHighMTPL", iValue);
	}
	
	/**
	 * Must be called when the instance is dropped; otherwise it stays in the registry and keeps
	 * being reloaded.
	 */
	public void close() {
		settingsCollection.remove(this);
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		listenerList.add(PropertyChangeListener.class, listener);
	}
	
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		listenerList.remove(PropertyChangeListener.class, listener);
	}

	private void propagateChanges() {
		// Iterates over an array copy so that instances can be added or closed while listeners
		// run.
		for (Settings settings : settingsCollection.toArray(new Settings[0])) {
			// Paths are matched by exact string equality, so two spellings of the same file count
			// as different files.
			if (settings!=this && settings.getPath().equals(this.path)) {
				settings.internalUpdate();
			}
		}
	}

	/**
	 * Rebuilds the IniFile from the path so values written by another instance are read again,
	 * then reports the current time zone ID.
	 */
	void internalUpdate() {
		//reload the ini file
		iniFile = new IniFile(path);
		//fire listeners
		firePropertyChange("TimeZone", getTimeZoneId());
		
	}
	
	/**
	 * Receives only the new value; the old value in the event is always null.
	 */
	private synchronized void firePropertyChange(String propertyName, Object newValue) {
    	Object[] listeners 				= listenerList.getListenerList();
    	PropertyChangeEvent changeEvent = null;
    	    	
    	//Process the listeners last to first, notifying those that are interested in this event
    	for (int i = listeners.length-2; i>=0; i-=2) {	
    		// EventListenerList stores class and listener in alternating slots, so i steps by two
    		// and i+1 holds the listener.
    		if (listeners[i]==PropertyChangeListener.class) {
    			changeEvent = new PropertyChangeEvent(this, propertyName, null, newValue);
    			((PropertyChangeListener) listeners[i+1]).propertyChange(changeEvent);
    		}
    	}
	}
	
	
}
