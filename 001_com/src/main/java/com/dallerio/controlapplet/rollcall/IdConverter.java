/*
 * Turns device id numbers into display names read from Idnames.ini text, kept in a TreeMap keyed
 * by id string and ordered by StringNumericComparator. getInstance loads the shared table once,
 * from the client home and otherwise the class root; createNewInstance parses given text into a
 * separate table. Lookups of unknown ids return an empty string.
 */
package com.dallerio.controlapplet.rollcall;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.StringNumericComparator;

import java.util.TreeMap;

/**
 * 
 * Class used to convert id numbers found in devices into names.
 */

public class IdConverter {
	private static IdConverter instance;
	private TreeMap<String, String> conversionTable;
	
	private IdConverter(String database) {
		conversionTable = new TreeMap<String, String>(new StringNumericComparator());
		
		// Null text, as when neither file could be read, leaves an empty table for good in the
		// shared instance.
		if (database == null) {
			return;
		}
		
		String[] lines = database.split("\n");
		String[] parts, splitKey;
		String value;
		String key;
		
		for (String line: lines) {
			line = line.trim();
			// Only NAME_<id>=<name> lines (any case) are used: NAME_12=Pump maps 12 to Pump, while
			// NAME_1_2=X or NAME_12=A=B are skipped because a split gives more than two parts;
			// spaces around '=' stay in key and value.
			if (line.toUpperCase().startsWith("NAME")) {
				parts = line.split("=");
				if (parts.length == 2) {
					value = parts[1];
					splitKey = parts[0].split("_");
					if (splitKey.length == 2) {
						key = splitKey[1];
						conversionTable.put(key, value);
					}					
				}
			}
		}
	}
	
	/**
	 * Singleton access
	 * @return The single Idnames.ini description table
	 */
	public static IdConverter getInstance() {
		if (instance == null) {
			final String fileName = "Idnames.ini";
			String data = IOHandler.readTextFile(fileName, IOHandler.RELATIVE_CLIENTHOME);		
			if (data == null)
				data = IOHandler.readTextFile(fileName, IOHandler.RELATIVE_CLASSROOT);
			instance = new IdConverter(data);
		}
		
		return instance;
	}

        public static IdConverter createNewInstance(String database) {
        	return new IdConverter(database);
        }

        public Object clone() throws CloneNotSupportedException {
        	throw new CloneNotSupportedException();
	}

        public String convert(int id) {
        	String s = conversionTable.get(String.valueOf(id));
        	if (s == null) {
    			s = "";
        	}
    		
    		return s;
        }

        public String convert(String id) {
        	String s = conversionTable.get(id);
        	if (s == null) {
    			s = "";
        	}
    		
    		return s;
        }

        public int getIdCount() {
            return conversionTable.size();
        }

        /**
         * Returns the table itself, so a caller's changes alter later lookups.
         */
        public TreeMap<String, String> getConversionTable() {
            return conversionTable;
        }

}
