package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.event.SaveSetListener;
import com.dallerio.controlapplet.exception.SavesetException;
import com.dallerio.controlapplet.rollcall.clients.ControlMenuClient;
import com.dallerio.controlapplet.rollcall.control.ControlEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuEntry;
import com.dallerio.controlapplet.rollcall.menu.MenuTree;
import com.dallerio.controlapplet.rollcall.template.TTypes;
import com.dallerio.controlapplet.rollcall.template.TemplateDocument;
import com.dallerio.library.io.ExtendedFile;
import com.dallerio.rollcall.jrpclassset.NetworkException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Reads and writes saveset values through a control menu client.
 */
public class SaveSetManager {
	
	private static Logger logger = Logger.getLogger(SaveSetManager.class);

	// array of saveset items
	private ArrayList<SaveSet> saveSets;
	private CopyOnWriteArrayList<SaveSetListener> listeners = new CopyOnWriteArrayList<SaveSetListener>();
	private StringBuilder errors;
	private int errorCount;
	private ControlMenuClient controlMenuClient;

	// constructor
	SaveSetManager(TemplateDocument document, MenuTree menuEntries) {
		
		String backupPath = BackupManager.getDefaultDirectory();
		File backupDirectory = new ExtendedFile(backupPath);
		if (!backupDirectory.exists()) {
			backupDirectory.mkdirs();
		} 
		
		String userPath = BackupManager.getUserDefaultDirectory();
		File userDirectory = new ExtendedFile(userPath);
		if (!userDirectory.exists()) {
			userDirectory.mkdirs();
		} 
		
		if (document != null && menuEntries != null) {
			filterByMenuset(document, menuEntries);
		}
	}

	/**
	 * Filters away the saveSets that are not referenced in the menuset.
	 * Checks for single saveSets and arrays.  Array handling has 2 possible modes,
	 * with sparse indexes and with a range.
	 */
	private void filterByMenuset(TemplateDocument document, MenuTree menuEntries) {
		
		saveSets = document.getSaveSets();
		for (MenuEntry entry : menuEntries) {
			if (entry.hasCommandNumber()) {
				// don't include saveset commands
				if (entry.lineStyle == TTypes.CM_DISPLAY) {
					continue;
				}
				boolean stringPreferred = (entry.lineStyle == TTypes.CM_EDITSTRING);
				boolean isIndexValue = (entry.lineStyle == TTypes.CM_BUTTON);
				String commandNumber = entry.commandNumber;
				for (SaveSet saveSet : saveSets) {
					if (saveSet instanceof SaveSetArray) {
						SaveSetArray array = (SaveSetArray)saveSet;
						if (commandNumber.equals(array.getIndex().getCommandNumber())) {
							// found array index
							array.getIndex().include(true);
							if (isIndexValue) {
								array.addIndexValue(Integer.parseInt(entry.minVal));
							}
							else {
								array.setIndexRange(Integer.parseInt(entry.minVal), Integer.parseInt(entry.maxVal));
							}
							// An entry that matches an array index stops the search over all
							// savesets.
							break;
						}
						else {
							for (SaveSet saveSetItem : array.getSets()) {
								if (commandNumber.equals(saveSetItem.getCommandNumber())) {
									saveSetItem.include(true);
									saveSetItem.setStringPreferred(stringPreferred);
									// This only leaves the item loop, so later savesets are still
									// checked for the same command.
									break;
								}
							}
						}
					}
					else {
						// single saveset value
						if (commandNumber.equals(saveSet.getCommandNumber())) {
							saveSet.include(true);
							saveSet.setStringPreferred(stringPreferred);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sets a value to the client, logs the error if one occurs.
	 * @param command 
	 * @param value
	 * @throws NetworkException 
	 * @throws InterruptedException 
	 */
	private void setValue(int command, int value) throws NetworkException, InterruptedException {
		try {
			controlMenuClient.setNumericValue(command, value);
		}
		catch (NetworkException ex) {
			// error code 1: the command itself failed
			if (ex.getErrorCode() == 1) {
				appendError(ex.getMessage());
			}
			else {
				throw ex;
			}
		}
	}
	
	/**
	 * Sets a value to the client, logs the error if one occurs.
	 * @param command 
	 * @param value
	 * @throws NetworkException 
	 * @throws InterruptedException 
	 */
	private void setStringValue(int command, String value) throws NetworkException, InterruptedException {
		try {
			controlMenuClient.setStringValue(command, value);
		}
		catch (NetworkException ex) {
			// error code 1: the command itself failed
			if (ex.getErrorCode() == 1) {
				appendError(ex.getMessage());
			}
			else {
				throw ex;
			}
		}
	}
	
	/**
	 * Gets the value from the client and appends to the saveset values, recording any error
	 * that may have occurred.
	 * @param saveSetItem
	 * @param values
	 * @throws NetworkException
	 * @throws InterruptedException
	 */
	private void getValue(SaveSet saveSetItem, SaveSetValues values) throws NetworkException, InterruptedException {
		ControlEntry control;
		try {
			control = controlMenuClient.getValue(Integer.parseInt(saveSetItem.getCommandNumber()));
		}
		catch (NetworkException ex) {
			// error code 1: the command itself failed
			if (ex.getErrorCode() == 1) {
				values.addError(ex.getMessage());
			}
			else {
				throw ex;
			}
			return;
		}
		catch (NumberFormatException ex) {
			values.addError("Badly formed command number: " + saveSetItem.getCommandNumber());
			return;
		}
		
		String separator;
		String value;
		// A string is used only when it is preferred and the control has one. Otherwise numeric
		// wins over string.
		if (saveSetItem.getStringPreferred() && control.stringType) {
			separator = "\"";
			value = control.stringValue;
		}
		else {
			if (control.numericType) {
				separator = "=";
				value = String.valueOf(control.numericValue);
			}
			else if (control.stringType) {
				separator = "\"";
				value = control.stringValue;
			}
			else {  // neither numeric nor string
				return;
			}
		}
		values.addValue(saveSetItem.getCommandNumber(), separator, value);
	}
	
	/**
	 * Gets the original value of the array index for this saveSet from the projector.
	 * Falls back to the array minimum if it can't be read.
	 * @param saveSetArray
	 * @return
	 * @throws InterruptedException
	 */
	private int readOriginalSavesetIndex(SaveSetArray saveSetArray) throws InterruptedException {
		SaveSet index = saveSetArray.getIndex();
		ControlEntry control = null;
		try {
			control = controlMenuClient.getValue(Integer.parseInt(index.getCommandNumber()));
		}
		catch (NetworkException ex) {
			return saveSetArray.getMin();
		}
		catch (NumberFormatException ex) {
			return saveSetArray.getMin();
		}
		return control.numericValue;
	}
	
	/**
	 * Appends the error message to the string of errors.
	 * @param message
	 */
	private void appendError(String message) {
		if (errors == null) {
			errors = new StringBuilder();
			errors.append(message);
		}
		else {
			errors.append("\n");
			errors.append(message);
		}
		errorCount++;
	}
	
	/**
	 * Fires the command processed event.
	 */
	private void fireCommandProcessed() {
		for (SaveSetListener listener : listeners) {
			listener.commandProcessed();
		}
	}
	
	/**
	 * Adds a listener to listen for command processed.
	 * @param listener
	 */
	void addListener(SaveSetListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Removes a listener from listening for command processed.
	 * @param listener
	 */
	void removeListener(SaveSetListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Total save commands to be processed.
	 * @return
	 */
	int getTotalSaveCommands() {
		if (saveSets == null) {
			return 0;
		}
		
		int totalSaveCommands = 0;
		for (SaveSet saveSet : saveSets) {
			if (saveSet instanceof SaveSetArray) {
				SaveSetArray array = (SaveSetArray)saveSet;
				if (array.getIndex().isIncluded()) {
					ArrayList<SaveSet> sets = array.getSets();
					int indexRangeSize = array.getIndexRangeSize();
					int totalItemCommands = 0;
					for (SaveSet item : sets) {
						if (item.isIncluded()) {
							totalItemCommands++;
						}
					}
					// For example, range size 3 with 2 included items gives (3 + 1) + (3 + 1) * 2 = 12.
					totalSaveCommands += (indexRangeSize + 1) + (indexRangeSize + 1) * totalItemCommands;
				}
			}
			else {
				if (saveSet.isIncluded()) {
					totalSaveCommands++;
				}
			}
		}
		return totalSaveCommands;
	}
	
	/**
	 * Total restore commands to be processed.
	 * @return
	 */
	int getTotalRestoreCommands(SaveSetValues values, SaveSetFilter filter) {
		int totalRestoreCommands = 0;
		for (SaveSetValues.SaveSetValue value : values.getValues()) {
			// A null filter counts every entry.
			if (filter != null && !filter.contains(value.getCommand())) {
				continue;
			}
			totalRestoreCommands++;
		}
		return totalRestoreCommands;
	}
	
	/**
	 * Reads the saveset values from the projector.
	 * @param controlMenuClient
	 * @return
	 * @throws NetworkException 
	 * @throws InterruptedException 
	 */
	SaveSetValues readSaveSetValues(ControlMenuClient controlMenuClient) throws NetworkException, InterruptedException {
	
		this.controlMenuClient = controlMenuClient;
		SaveSetValues values = new SaveSetValues();
		
		logger.info("Get SaveSets");
		// process each saveset
		for (SaveSet saveSet : saveSets) {
			// array handling
			if (saveSet instanceof SaveSetArray) {
				
				// process each saveset item
				SaveSetArray array = (SaveSetArray)saveSet;
				SaveSet index = array.getIndex();
				// A malformed index command number throws NumberFormatException out of this
				// method.
				int indexCommand = Integer.parseInt(index.getCommandNumber());
				
				// if the index is included process the items
				if (index.isIncluded()) {
					
					// Read before the index is moved, so it can be put back after the sweep.
					int originalValue = readOriginalSavesetIndex(array);
					int lastSetValue = originalValue;
					
					ArrayList<SaveSet> sets = array.getSets();
					for (Iterator iterator = array.getIndexIterator(); iterator.hasNext();) {
						
						boolean validIndex = true;
						int value = (Integer)iterator.next();
						
						// set the index value
						try {
							// The client is called directly, not through setValue, so that error
							// code 1 marks this index invalid instead of recording an error.
							controlMenuClient.setNumericValue(indexCommand, value);
							lastSetValue = value;
						}
						catch (NetworkException ex) {
							// error code 1: the command itself failed
							if (ex.getErrorCode() == 1) {
								validIndex = false;
							}
							else {
								throw ex;
							}
						}
						
						fireCommandProcessed();
						
						// update save set item indexes
						if (validIndex) {
							// The index is recorded ahead of its items, so replaying the entries
							// in order sets the index before the values that belong to it.
							values.addValue(index.getCommandNumber(), "=", String.valueOf(value));
						}
						
						// process savesets
						for (SaveSet saveSetItem : sets) {
							
							// can skip here if item is not included
							if (!saveSetItem.isIncluded()) {
								continue;
							}
							
							// get the command value
							if (validIndex) {
								// Items under an invalid index are not read, but the event below
								// still fires.
								getValue(saveSetItem, values);
							}
							
							fireCommandProcessed();
						}
					}
					
					// if the index was moved away from its original value then restore it
					if (lastSetValue != originalValue) {
						try {
							controlMenuClient.setNumericValue(indexCommand, originalValue);
						}
						catch (NetworkException ex) {
							// error code 1: the command itself failed
							if (ex.getErrorCode() == 1) {
								values.addError(ex.getMessage());
							}
							else {
								throw ex;
							}
						}
						// Recording the original index after the sweep makes a replay end with the
						// index at its original value. The re-read below then records the item
						// values for it.
						values.addValue(index.getCommandNumber(), "=", String.valueOf(originalValue));
					}
					
					fireCommandProcessed();
					
					for (SaveSet saveSetItem : sets) {
					
						// can skip here if item is not included
						if (!saveSetItem.isIncluded()) {
							continue;
						}
						
						// get the value for the restored index value
						if (lastSetValue != originalValue) {
							getValue(saveSetItem, values);
						}
						
						fireCommandProcessed();
					}
				}
			}
			// single saveset item to process
			else {
				// can skip here if item is not included
				if (!saveSet.isIncluded()) {
					continue;
				}
				
				getValue(saveSet, values);
				fireCommandProcessed();
			}
		}
		
		logger.info("Saved " + (values.getValueCount() - values.getErrorCount()) + " command values");
		
		return values;
	}
	
	/**
	 * Restores the given saveset values to the projector.
	 * @param values
	 * @param controlMenuClient
	 * @param filter
	 * @return
	 * @throws NetworkException
	 * @throws SavesetException
	 * @throws InterruptedException 
	 */
	boolean writeSaveSetValues(SaveSetValues values, ControlMenuClient controlMenuClient, SaveSetFilter filter) throws NetworkException, SavesetException, InterruptedException {
		
		this.controlMenuClient = controlMenuClient;
		
		int setValueCount = 0;
		
		// These fields persist between calls, so they are cleared for each restore.
		errors = null;
		errorCount = 0;
		
		for (SaveSetValues.SaveSetValue value : values.getValues()) {

			// filter some values if a filter is included
			if (filter != null && !filter.contains(value.getCommand())) {
				continue;
			}
			
			// Entries with any other separator are skipped without an error or an event.
			if (value.getSeparator().equals("=")) {
				// must be numeric value restore
				try {
					setValue(Integer.parseInt(value.getCommand()), Integer.parseInt(value.getValue()));
					// This also counts commands whose error code 1 was recorded by setValue.
					setValueCount++;
					fireCommandProcessed();
				}
				catch (NumberFormatException ex) {
					// Malformed entries fire no event, although getTotalRestoreCommands counts
					// them.
					appendError("Illegal saveset entry: command=" + value.getCommand() + " value=" + value.getValue());
				}
			}
			else if (value.getSeparator().equals("\"")) {
				// string restore
				try {
					setStringValue(Integer.parseInt(value.getCommand()), value.getValue());
					setValueCount++;
					fireCommandProcessed();
				}
				catch (NumberFormatException ex) {
					appendError("Illegal saveset entry: command=" + value.getCommand() + " value=" + value.getValue());
				}
			}
		}
		
		logger.info("Restored " + (setValueCount - errorCount) + " command values");
		
		// Every entry is tried first. Any recorded error then fails the whole restore, so true is
		// returned only when there were no errors.
		if (errors != null) {
			throw new SavesetException(errors.toString(), errorCount);
		}

		return true;
	}
}
