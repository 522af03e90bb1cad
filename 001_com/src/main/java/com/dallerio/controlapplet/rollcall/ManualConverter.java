/*
 * Maps id strings to chapter entries read from the [FILES] section of manuals.ini text, ordered by
 * StringNumericComparator. getInstance loads one shared table from the client home and otherwise
 * the class root; createNewInstance parses given text separately. A value starting with ':' names
 * another key, which convert follows one step.
 */
package com.dallerio.controlapplet.rollcall;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.StringNumericComparator;

import java.util.TreeMap;

/**
 * 
 *
 * Class used to convert id numbers to chapter numbers.
 */

public class ManualConverter {
	private static ManualConverter instance;
	private TreeMap<String, String> conversionTable;
	
	private ManualConverter(String data) {
		conversionTable = new TreeMap<String, String>(new StringNumericComparator());
		
		if (data == null) {
			return;
		}
		
		String[] lines = data.split("\n");
		String[] parts;
		String key;
		boolean read = false;
		
		// read turns on at a [FILES] header (any case) and off at any other bracketed header, so
		// lines before the first header or in other sections are ignored; ';' lines never change
		// it, and lines without exactly one '=' are skipped.
		for (String line: lines) {
			line = line.trim();
			if (line.toUpperCase().startsWith("[FILES]")) {
				read = true;
			}
			else if (line.startsWith("[")) {
				read = false;
			}
			else if (line.startsWith(";")) {
				continue;
			}
			else if (read) {
				parts = line.split("=");
				if (parts.length == 2) {
					key = parts[0];
					if (parts[1].startsWith(":")) {
						conversionTable.put(key, parts[1]);
					}
					else if (parts[1].startsWith("%1")) {
						// Drops the '%1' prefix and the next character, so %1/5.2 becomes 5.2;
						// Math.min keeps a bare %1 from throwing and stores an empty string.
						conversionTable.put(key, parts[1].substring(Math.min(3, parts[1].length())));
					}
					else {
						conversionTable.put(key, parts[1]);
					}
				}
			}
		}	
	}
	
	/**
	 * Singleton access
	 * @return The single manuals.ini description table
	 */
	public static ManualConverter getInstance() {
		if (instance == null) {
			final String fileName = "manuals.ini";
			String data = IOHandler.readTextFile(fileName, IOHandler.RELATIVE_CLIENTHOME);
			if (data == null)
				data = IOHandler.readTextFile(fileName, IOHandler.RELATIVE_CLASSROOT);
			instance = new ManualConverter(data);
		}
		
		return instance;
	}

        public static ManualConverter createNewInstance(String database) {
        	return new ManualConverter(database);
        }

        public Object clone() throws CloneNotSupportedException {
        	throw new CloneNotSupportedException();
	}

        public String convert(String id) {
        	String s = conversionTable.get(id);
        	if (s == null) {
    			s = "";
        	}
        	else if (s.startsWith(":")) {
        		// An alias such as :7 is replaced by the value stored under 7, looked up once and
        		// not followed further.
        		s = conversionTable.get(s.substring(1));
        	}
    		
        	return s;
        }

        public int getIdCount() {
            return conversionTable.size();
        }

}
