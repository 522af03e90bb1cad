package com.dallerio.controlapplet.rollcall.database;

/**
 * Provides a common interface to the three main ID databases: Idnames, Idinfo,
 * and Manuals. These files may be read either from an internal source (that
 * is, packed in the Rollcall jar file) or from an external source (User home
 * directory). They may also be located within the zip file of an imported
 * ID database.
 */



public interface IdDatabase {
	
	/**
	 * Implementations compare these names ignoring case. Any other name is treated as absent:
	 * false, 0 or null.
	 */
	public static final String IDNAMES = "Idnames.ini";
	public static final String IDINFO = "Idinfo.ini";
	public static final String MANUALS = "Manuals.ini";
	
	public boolean exists(String filename);
	public long getTimestamp(String filename);
	public int getIdCount(String filename);
	public byte[] readFile( String filename);
	
}
