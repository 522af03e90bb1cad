/*
 * Keeps an INI-style configuration in memory as a sorted map from section name to an ordered list
 * of entries, and writes the whole map back to its file after every change. The path constructor
 * reads and parses a file and allows writes. The byte-array constructor parses text with no
 * backing file, so nothing is ever written. Typed getters look entries up by section and
 * case-insensitive key; when a key is missing they store the default, which triggers a write. All
 * values are held as strings and converted on each read.
 */
package com.dallerio.controlapplet.common;

import com.dallerio.library.io.ExtendedFile;
import com.dallerio.library.io.ExtendedFileInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class IniFile implements Serializable {

	private static Logger logger = Logger.getLogger(IniFile.class);

	private static final String NEWLINE = "\r\n";

	/**
	 * A TreeMap, so writeConfig emits sections in alphabetical order whatever their order in the
	 * file; each list keeps its entries, including keyless lines, in insertion order.
	 */
	private TreeMap<String, ArrayList<SectionEntry>> parsedContents = new TreeMap<String, ArrayList<SectionEntry>>();
	/**
	 * Null after the byte-array constructor; writeConfig writes only when this is set, so such an
	 * instance never touches disk, even after setReadOnly(false).
	 */
	private File iniFile;
	private boolean readOnly;

	/**
	 * If the file is missing, readIniFile still records the path and returns null, so the map
	 * starts empty and the first setter call creates the file.
	 */
	public IniFile(String pathname){
		parseIniFile(readIniFile(pathname));
		readOnly = false;
	}
	
	public IniFile(byte[] input){
		parseIniFile(new String(input));
		readOnly = true;
	}

	public boolean isReadOnly(){
		return readOnly;
	}

	public void setReadOnly(boolean readOnly){
		this.readOnly = readOnly;
	}
	
	/**
	 * A null default is returned without being stored, whereas the typed getters below always
	 * store their default, and each store rewrites the file.
	 */
	public String getStringProperty(String section, String key, String defaultValue){
		SectionEntry entry = getEntry(section, key); 
		if(entry != null){
			return entry.getStringValue();
		}else{
			if(defaultValue != null){
				setStringProperty(section, key, defaultValue);
			}
			return defaultValue;
		}
	}

	public boolean getBooleanProperty(String section, String key, boolean defaultValue){
		SectionEntry entry = getEntry(section, key);
		if(entry != null){
			return entry.getBooleanValue();
		}else{
			setBooleanProperty(section, key, defaultValue);  //Set value since wasn't known
			return defaultValue;
		}
	}

	public short getShortProperty(String section, String key, short defaultValue){
		SectionEntry entry = getEntry(section, key);
		if(entry != null){
			return entry.getShortValue();
		}else{
			setShortProperty(section, key, defaultValue);  //Set value since wasn't known
			return defaultValue;
		}
	}

	public int getIntegerProperty(String section, String key, int defaultValue){
		SectionEntry entry = getEntry(section, key);
		if(entry != null){
			return entry.getIntegerValue();
		}else{
			setIntegerProperty(section, key, defaultValue);  //Set value since wasn't known
			return defaultValue;
		}
	}

	public long getLongProperty(String section, String key, long defaultValue){
		SectionEntry entry = getEntry(section, key);
		if(entry != null){
			return entry.getLongValue();
		}else{
			setLongProperty(section, key, defaultValue);  //Set value since wasn't known
			return defaultValue;
		}
	}

	public double getDoubleProperty(String section, String key, double defaultValue){
		SectionEntry entry = getEntry(section, key);
		if(entry != null){
			return entry.getDoubleValue();
		}else{
			setDoubleProperty(section, key, defaultValue);  //Set value since wasn't known
			return defaultValue;
		}
	}
	
	/**
	 * Matches keys exactly, unlike getEntry, and returns every value under the key in file order.
	 * If the section exists, the result is never null but may be empty; the default is used only
	 * when the section is absent.
	 */
	public ArrayList<String> getStringArrayProperty(String section, String key, ArrayList<String> defaultValues){
		ArrayList<String> values = new ArrayList<String>();
		if(parsedContents.containsKey(section)){
			ArrayList<SectionEntry> entries = parsedContents.get(section);
			if(entries != null){
				for(IniFile.SectionEntry entry : entries){
					if(entry.getKey().equals(key)){
						values.add(entry.getStringValue());
					}
				}
				return values;
			}
		}
		
		if(defaultValues != null){
			setStringArrayProperty(section, key, defaultValues);  //Set value since wasn't known
		}
		return defaultValues;
	}
	
	public ArrayList<SectionEntry> getSectionEntries(String section){
		
		if(parsedContents.containsKey(section)){
			return parsedContents.get(section);
		}else{
			return null;
		}
	}
	
	public void setStringProperty(String section, String key, String value){
		setEntry(section, new SectionEntry(key, value));
	}

	public void setBooleanProperty(String section, String key, boolean value){
		setEntry(section, new SectionEntry(key, value));
	}

	public void setShortProperty(String section, String key, short value){
		setEntry(section, new SectionEntry(key, value));
	}

	public void setIntegerProperty(String section, String key, int value){
		setEntry(section, new SectionEntry(key, value));
	}

	public void setLongProperty(String section, String key, long value){
		setEntry(section, new SectionEntry(key, value));
	}

	public void setDoubleProperty(String section, String key, double value){
		setEntry(section, new SectionEntry(key, value));
	}

	/**
	 * Clears the whole section, including entries with other keys, and then adds one entry per
	 * value. For example, values [a, b] under key "x" leave the section holding exactly x=a and
	 * x=b; null values leave it empty.
	 */
	public synchronized void setStringArrayProperty(String section, String key, ArrayList<String> values){
		ArrayList<SectionEntry> existingEntries = parsedContents.get(section);
		ArrayList<SectionEntry> newEntries = existingEntries;
		
		if(parsedContents.containsKey(section)){
			if(newEntries != null){
				newEntries.clear();
			}else{
				newEntries = new ArrayList<SectionEntry>();
			}
		}else{
			newEntries = new ArrayList<SectionEntry>();
			parsedContents.put(section, newEntries);
		}
		if(values != null){
			for(String value : values){
				newEntries.add(new SectionEntry(key, value));
			}
		}
		
		writeConfig();
	}
	
	/**
	 * Key matching ignores case. With several matches, only the last one in the list is removed,
	 * and the file is rewritten only when something was removed.
	 */
	public void removeEntry(final String section, final String key){
		
		if(parsedContents.containsKey(section)){
			ArrayList<SectionEntry> entries = parsedContents.get(section);
			if(entries != null){
				SectionEntry foundEntry = null;
				for(SectionEntry entry : entries){
					if(entry.getKey().toLowerCase().equals(key.toLowerCase())){
						foundEntry = entry;
					}
				}
				if(foundEntry != null){
					entries.remove(foundEntry);
					writeConfig();
				}
			}
		}
	}

	/*
	 * Retrieve the entry of the property (key) within the specified section.
	 */
	private SectionEntry getEntry(String section, String key){

		// Returns the first match, comparing keys case-insensitively, so "Port" finds an entry
		// stored as "port".
		if(parsedContents.containsKey(section)){
			ArrayList<SectionEntry> entries = parsedContents.get(section);

			if(entries != null){
				for(SectionEntry entry : entries){
					if(entry.getKey().toLowerCase().equals(key.toLowerCase())){
						return entry;
					}
				}
			}

		}
		return null;
	}

	/*
	 * Set the value of the property (key) within the specified section.
	 */
	private synchronized void setEntry(String section, SectionEntry valuePair){
		// Replacing a key removes the old entry and appends the new one at the end of the section,
		// so a changed key moves to the bottom of its section when the file is rewritten.
		SectionEntry entry = getEntry(section, valuePair.getKey());
		if(entry != null){             //Remove old value if it exists.
			parsedContents.get(section).remove(entry);
		}

		if(parsedContents.containsKey(section)){   //Add it to the current section if it exists
			parsedContents.get(section).add(valuePair);
		}else{									//Otherwise create the section and then add it
			ArrayList<SectionEntry> keyValuePairs = new ArrayList<SectionEntry>();
			keyValuePairs.add(valuePair);
			parsedContents.put(section, keyValuePairs);
		}

		writeConfig();
	}

	private String readIniFile(String pathname){
		iniFile = new ExtendedFile(pathname);
		FileInputStream fis;

		try {
			fis = new ExtendedFileInputStream(iniFile);
		} catch (FileNotFoundException fnfe) {
			logger.error("Failed to find ini file: " + iniFile.getAbsolutePath());
			return null;
		}

		// Sizes the buffer from the file length, and the bytes are later decoded with the platform
		// default charset.
		byte data[] = new byte[(int)iniFile.length()];

		try {
			fis.read(data);
		} catch (IOException ioe) {
			logger.error("Error reading ini file: " + iniFile.getAbsolutePath() + "  " +ioe);
			try {
				fis.close();
			} catch (IOException closeIoe) {
				//Don't care if there was a problem closing
			}
			return null;
		}

		try {
			fis.close();
		} catch (IOException ioe) {
			//Don't care if there was a problem closing
		}
		return new String(data);
	}

	private void parseIniFile(String contents){
		if(contents == null){
			return;
		}
		
		String currentSection = null;

		// Splits on "\n" only; the trim then drops the "\r" of CRLF lines. Blank lines and lines
		// starting with ";" are skipped, so comments are lost on the next write.
		String lines[] = contents.split("\n");
		for(String line : lines){
			line = line.trim();

			if ((!line.equals(""))  &&  (!line.startsWith(";"))) {

				if(line.startsWith("[")  &&  line.endsWith("]")){  //Start of section
					currentSection = line.substring(1, line.length()-1);
					// A repeated section header replaces the list collected so far, so only the
					// last block of a duplicated section survives; lines before the first header
					// are ignored.
					parsedContents.put(currentSection, new ArrayList<SectionEntry>());
				}else{

					if(currentSection != null){
						if (line.contains("=")) {             //line is a key=value pair
							// Split at the first '=' only, so the value keeps any further '='
							// characters and "key=" gives an empty value.
							String values[] = line.split("=", 2);
							parsedContents.get(currentSection).add(new SectionEntry(values[0], values[1]));
						}else{                               //line is just a string
							// Lines without "=" are kept with an empty key, and writeConfig writes
							// them back bare; getEntry with key "" finds the first of them.
							parsedContents.get(currentSection).add(new SectionEntry("", line));
						}
					}
				}
				
			}
		}
	}

	/*
	 * Transmit the data in memory into the file.
	 */
	public synchronized void writeConfig(){
		// Skips writing when read-only or when there is no file, while every setter and
		// removeEntry still changes the in-memory map.
		if((iniFile == null) || (readOnly == true)){
			return;
		}

		final StringBuilder buffer = new StringBuilder();
		// Rebuilds the whole file from memory with CRLF line ends, so the original layout,
		// comments and section order are not kept.
		for(String section : parsedContents.keySet()){          //Iterate through sections
			buffer.append("[");
			buffer.append(section);
			buffer.append("]");
			buffer.append(NEWLINE);

			for(SectionEntry sectionEntry : parsedContents.get(section)){   //Iterate through key/value pairs in each section
				if(sectionEntry.getKey().equals("")){
					buffer.append(sectionEntry.getStringValue());
				}else{
					buffer.append(sectionEntry.getKey());
					buffer.append("=");
					buffer.append(sectionEntry.getStringValue());
				}
				buffer.append(NEWLINE);
			}

		}

		// The write runs inside doPrivileged, so it is checked against this code's own permissions
		// rather than those of the callers on the stack; failures are logged, not thrown.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				FileWriter fw = null;
				try {
					fw = new FileWriter(iniFile);
					fw.write(buffer.toString());
					fw.flush();
					fw.close();
				} catch (IOException ioe) {
					logger.error("Failed to write Ini file: " + iniFile.getAbsolutePath() + "  " +ioe);
					if(fw != null){
						try {
							fw.close();
						} catch (IOException closeIoe) {
							//Don't care if there was a problem closing
						}
					}
				}
				return null;
			}
		});
	}

	/*************************************************
	 *     SectionEntry Class
	 * 
	 *************************************************/
	public class SectionEntry implements Serializable {
		/**
		 * The value is always held as text: the typed constructors and setters store
		 * String.valueOf, so 2.0 is kept as "2.0".
		 */
		private String key, value;

		SectionEntry(String key, String value){
			this.key = key;
			this.value = value;
		}

		SectionEntry(String key, boolean value){
			this.key = key;
			setBooleanValue(value);
		}

		SectionEntry(String key, short value){
			this.key = key;
			setShortValue(value);
		}

		SectionEntry(String key, int value){
			this.key = key;
			setIntegerValue(value);
		}

		SectionEntry(String key, long value){
			this.key = key;
			setLongValue(value);
		}

		SectionEntry(String key, double value){
			this.key = key;
			setDoubleValue(value);
		}

		public String getKey() {
			return key;
		}

		public String getStringValue() {
			return value;
		}

		public boolean getBooleanValue() {
			// Only "true", in any letter case, reads as true; "yes", "1" or any other text gives
			// false.
			return value.toLowerCase().equals("true");
		}

		public short getShortValue() {
			try {
				// Unparsable or out-of-range text such as "12a" or "70000" is logged and read as
				// 0, which looks the same as a stored 0.
				return Short.parseShort(value);
			} catch (NumberFormatException nfe) {
				logger.error("Expected value is not a short: " + value);
				return 0;
			}
		}

		public int getIntegerValue() {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				logger.error("Expected value is not an integer: " + value);
				return 0;
			}
		}

		public long getLongValue() {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException nfe) {
				logger.error("Expected value is not a long: " + value);
				return 0;
			}
		}

		public double getDoubleValue() {
			try {
				return Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				logger.error("Expected value is not a double: " + value);
				return 0;
			}
		}

		void setStringValue(String value) {
			this.value = value;
		}

		void setBooleanValue(boolean value){
			this.value = String.valueOf(value);
		}

		void setShortValue(short value){
			this.value = String.valueOf(value);
		}

		void setIntegerValue(int value){
			this.value = String.valueOf(value);
		}

		void setLongValue(long value){
			this.value = String.valueOf(value);
		}

		void setDoubleValue(double value){
			this.value = String.valueOf(value);
		}
	}
}
