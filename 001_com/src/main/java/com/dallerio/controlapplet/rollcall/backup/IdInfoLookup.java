/*
 * Parses ID configuration text into one entry per ID and answers lookups from that table. Each
 * line is expected as "ID_<num>" followed by space-separated fields such as TT=, CU=, FD= or AM=;
 * unknown fields are ignored and numbers that fail to parse fall back to per-field defaults.
 * getInstance reads Idinfo.ini once, trying the client home first and the class root second, and
 * caches the result. createNewInstance builds a separate table from given text and leaves the
 * cached instance alone.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.common.IOHandler;
import com.dallerio.controlapplet.common.StringNumericComparator;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Loads per-ID information from a configuration file and looks up the
 * entry for a specified ID. Singleton class.
 *
 */
public class IdInfoLookup {
	
	/**
	 * Created lazily by the synchronized getInstance and kept for the life of the process.
	 */
	private static IdInfoLookup instance;
	
	/**
	 * Keys are the ID with "ID_" removed. A later line with the same key replaces the earlier
	 * entry, because put overwrites it.
	 */
	private TreeMap<String, IdInfoEntry> conversionTable = new TreeMap<String, IdInfoEntry>(new StringNumericComparator());

	
	/**
	 * Null content leaves the table empty, so lookup returns null for every ID.
	 */
	private IdInfoLookup(String idinfo) {
		if (idinfo == null) {
			return;
		}
		String[] lines = idinfo.split("\n");
		for (String line : lines) {
			// Per-line defaults: TT and SN are 1 and RS is 4. HW, CS and the AM parts are -1,
			// meaning unset. fd stays true unless FD contains '?', and memoryimage stays true
			// unless NOMEM appears.
			int tt = 1;
			int sn = 1;
			int rs = 4;
			int hw = -1;
			int cs = -1;
			int am1 = -1;
			int am2 = -1;
			int am3 = -1;
			int amcount = 0;
			boolean fd = true;
			boolean memoryimage = true;
			ArrayList<FactoryDataItem> factoryData = null;
			ArrayList<String> controlUnits = null;
			ArrayList<String> userUnits = null;
			ArrayList<Integer> lookupTypes = new ArrayList<Integer>();
			String testfile = null;
			// Trimming and stripping tabs before the ';' test means indented comment lines are
			// skipped too. Fields separated only by tabs run together into one field.
			line = line.trim().replace("\t", "");
			if (line.startsWith(";")) {
				// Comment line - continue and don't parse
			} else {
				// Drops a trailing comment, e.g. "ID_12 TT=2 ;note" keeps "ID_12 TT=2 ".
				if (line.contains(";")) {
					line = line.split(";")[0];
				}
				if (line.length() == 0) {
					continue;
				}
				// Section headers such as "[...]" create no entry.
				if (line.startsWith("[")) {
					continue;
				}
				// Runs of spaces produce empty fields, which match no key and are ignored.
				String[] fields = line.split(" ");
				// "ID_12" becomes "12". A token without the prefix is used as it is.
				String num = fields[0].replace("ID_", "");
				// Keys are tested with contains and in this if/else order, so each field takes the
				// first branch it matches. Apart from LT, a key repeated on one line keeps only
				// its last value.
				for (int i=1; i<fields.length; i++) {
					String field = fields[i];
					if (field.contains("TT=")) {
						tt = convertStringToInt(field.replace("TT=", ""), 1);
					} else if (field.contains("SN=")) {
						sn = convertStringToInt(field.replace("SN=", ""), 1);
					} else if (field.contains("RS=")) {
						rs = convertStringToInt(field.replace("RS=", ""), 4);
					} else if (field.contains("HW=")) {
						hw = convertStringToInt(field.replace("HW=", ""), -1);
					} else if (field.contains("NOMEM")) {
						memoryimage = false;
					} else if (field.contains("TF")) {
						testfile = field.replace("TF=", "");
					} else if (field.contains("CU=")) {
						controlUnits = new ArrayList<String>();
						// Expands ranges, e.g. "CU=1,3-5" gives "1","3","4","5". A range with a
						// non-numeric end or more than one '-' adds nothing, and so does a range
						// with first > last.
						for (String cu : field.replace("CU=", "").split(",")) {
							if (cu.contains("-")) {
								String[] range = cu.split("-");
								if (range.length == 2) {
									try {
										int first = Integer.parseInt(range[0]);
										int last = Integer.parseInt(range[1]);
										for (int j=first; j<=last; j++) {
											controlUnits.add(String.valueOf(j));
										}
									} catch (NumberFormatException nfe){
										// Ignore invalid range
									}
								}
							} else {
								controlUnits.add(cu);
							}							
						}
					} else if (field.contains("UU=")) {
						// Same range expansion as CU, applied to user units.
						userUnits = new ArrayList<String>();
						for (String uu : field.replace("UU=", "").split(",")) {
							if (uu.contains("-")) {
								String[] range = uu.split("-");
								if (range.length == 2) {
									try {
										int first = Integer.parseInt(range[0]);
										int last = Integer.parseInt(range[1]);
										for (int j=first; j<=last; j++) {
											userUnits.add(String.valueOf(j));
										}
									} catch (NumberFormatException nfe){
										// Ignore invalid range
									}
								}
							} else {
								userUnits.add(uu);
							}							
						}
					} else if (field.contains("LT=")) {
						// LT values accumulate across repeated LT fields and non-numeric items are
						// skipped. The list is never null, only possibly empty.
						for (String lt : field.replace("LT=", "").split(",")) {
							try {
								lookupTypes.add(Integer.parseInt(lt));
							} catch (NumberFormatException nfe) {
								// Ignore invalid value
							}
						}
					} else if (field.contains("FD=")) {
						// A '?' anywhere in the field sets fd to false and leaves factoryData
						// null.
						if (field.contains("?")) {
							fd = false;
						} else {
							factoryData = new ArrayList<FactoryDataItem>();
							// Each item is "read/write" or a single number used for both, e.g.
							// "10/11" gives read 10 and write 11, and "7" gives 7/7. An item is
							// dropped when either side fails to parse, e.g. "10/" leaves an empty
							// write side, which becomes -1.
							for (String value : field.replace("FD=", "").split(",")) {
								String first;
								String second;
								if (value.contains("/")) {
									String[] parts = value.split("/", -1);
									first = parts[0];
									second = parts[1];
								} else {
									first = value;
									second = value;
								}
								int readCommand = convertStringToInt(first, -1);
								int writeCommand = convertStringToInt(second, -1);
								if ((readCommand != -1) && (writeCommand != -1)) {
									FactoryDataItem item = new FactoryDataItem(readCommand, writeCommand);
									factoryData.add(item);
								}
							}
							// An FD field with no valid items ends up the same as no FD field:
							// null.
							if (factoryData.size() == 0) {
								factoryData = null;
							}
						}
					} else if (field.contains("AM=")) {
						// Needs exactly three dot-separated integers, e.g. "AM=1.2.3". Only then
						// is the conditional restart applied to the entry after it is built.
						String[] am = field.replace("AM=", "").split("\\.");
						if (am.length == 3) {
							am1 = convertStringToInt(am[0], -1);
							am2 = convertStringToInt(am[1], -1);
							am3 = convertStringToInt(am[2], -1);
							if ((am1 != -1) && (am2 != -1) && (am3 != -1)) {
								amcount = 1;
							}
						} 
						
					} else if (field.contains("CS=")) {
						cs = convertStringToInt(field.replace("CS=", ""), -1);
					}
				}
				// The entry is built after every field is read, so the order of fields on a line
				// does not matter.
				IdInfoEntry ie = new IdInfoEntry(num, tt, sn, rs, hw, cs, factoryData, fd, memoryimage, controlUnits, userUnits, testfile, lookupTypes);
				if (amcount != 0) {
					ie.setConditionalRestart(am1, am2, am3);
				}
				conversionTable.put(num, ie);
			}
		}
	}
	
	/**
	 * Synchronized so that concurrent first calls read the file only once. A null from the
	 * client-home read triggers the class-root fallback.
	 */
	public static synchronized IdInfoLookup getInstance() {
		if (instance == null) {
			String idinfo = IOHandler.readTextFile("Idinfo.ini", IOHandler.RELATIVE_CLIENTHOME);
			if (idinfo == null) {
				idinfo = IOHandler.readTextFile("Idinfo.ini", IOHandler.RELATIVE_CLASSROOT);
			}
			instance = new IdInfoLookup(idinfo);
		}
		return instance;
	}

	/**
	 * Create a new instance with a specified file content.
	 * @param fileContent Direct content of idinfo.ini
	 * @return The new instance
	 */
	public static IdInfoLookup createNewInstance(String fileContent) {
		// Not cached, so getInstance still returns the file-based table.
		return new IdInfoLookup(fileContent);
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Refused so the singleton cannot be duplicated by cloning.
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Returns null for an ID that has no entry.
	 */
	public synchronized IdInfoEntry lookup(String id) {
		return conversionTable.get(id);
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it affect later lookups.
	 */
	public TreeMap<String, IdInfoEntry> getLookupTable() {
		return conversionTable;
	}
	
	public int getIdCount() {
		return conversionTable.size();
	}
	
	
	/**
	 * Returns the given default on NumberFormatException, e.g. "TT=x" yields 1.
	 */
	private int convertStringToInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return defaultValue;
		}
		
	}

}
