package com.dallerio.controlapplet.rollcall.menu;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds menu lines keyed by menu index, so a later put for the same index replaces the earlier
 * line. Subclasses supply the file lengths and each line's partial number.
 */
public abstract class MenuFile {

	public final static short COMPRESSED = 0;
	public final static short UNCOMPRESSED = 1;
	
	TreeMap<Integer,FuncStr> menuMap = new TreeMap<Integer,FuncStr>();
	boolean valid;
	String errorMessage;
	
	public abstract long getReportedFileLength();
	public abstract long getActualFileLength();
	public abstract String getFileDescription();
	abstract int getPartialNumber(FuncStr menuStr);
	
	/**
	 * Lines from menuData replace any held here that have the same menu index.
	 */
	public void merge(MenuFile menuData) {
		menuMap.putAll(menuData.menuMap);
	}
	
	public void mergeUncachables(MenuFile menuData) {
		
		for(FuncStr line: menuData.menuMap.values()) {
			// Only lines with bit 0 of rStyle clear are copied. Lines with that bit set keep
			// whatever entry this file already holds.
			if((line.rStyle & 1) == 0) {
				menuMap.put(line.rMenuIndex, line);
			}
		}
	}
	
	public boolean isValid() {
		return valid;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean verifyFileLength() {
		return getReportedFileLength() == getActualFileLength();
	}
	
	public Vector <MenuEntry> convertMenuLinesToMenuEntries() {
		
		Vector <MenuEntry> menuEntries = new Vector<MenuEntry>();
		// TreeMap values come out in ascending menu index, so the entries are in index order.
		for(FuncStr line: menuMap.values()) {
			
			MenuEntry menuEntry = new MenuEntry();
			menuEntry.partialNumber = getPartialNumber(line);
			menuEntry.menuIndex = line.rMenuIndex;
			menuEntry.styleOnly = false;
			menuEntry.name = line.getSzText();
			menuEntry.commandNumber = String.valueOf(line.rCommand);
			menuEntry.setStyle(line.rStyle);
			menuEntry.minVal = String.valueOf(line.rMinRange);
			menuEntry.maxVal = String.valueOf(line.rMaxRange);
			int stepValue = line.rStep;
			// A zero step or divisor is stored as 1, so an entry never carries 0 in either field.
			if(stepValue == 0)
			{
				stepValue = 1;
			}
			menuEntry.stepSize = stepValue;
			int divScale = line.rDivScale;
			if(divScale == 0)
			{
				divScale = 1;
			}
			menuEntry.divScale = divScale;
			menuEntry.format = line.getSzParamString();
			menuEntries.add(menuEntry);
			
		}
		
		return menuEntries;
	}
	
	/**
	 * Byte 0 marks a run with a one-byte count, and byte 1 marks a run with a two-byte big-endian
	 * count. The repeated byte follows the count, and the count is one less than the run length.
	 * Example: M 04 41 gives five 0x41 bytes, and S 01 00 41 gives 257.
	 */
	byte[] decompressFile(byte[] menuFileData) {
		
		// Input under 3 bytes returns null, so callers must check the result.
		if(menuFileData.length < 3)
		{   	
			return null;
		}
		else
		{
			ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
			
			byte matchByte = menuFileData[0];
			byte skipCountByte = menuFileData[1];
			int i = 2;       // index
			int mode = 0;
			long matchBytesRemaining = 0;
			
			for(i = 2; i < menuFileData.length; ++i)
			{
				byte thisByte = menuFileData[i];
				if(mode > 0)
				{                  // reading a run
					--mode;
					if (mode > 0)
					{	// still need count
						matchBytesRemaining = (matchBytesRemaining << 8) + (thisByte & 0xFF);    		// shift it over and add this byte to the count
					} else
					{	// count is done, thisByte is the byte to repeat
						matchBytesRemaining += 1;   // always one more
						for (int s = 0; s < matchBytesRemaining; s++) // write the byte count times
						{
							outputBuffer.write(thisByte);
						}
					}
				} else { 
					// If the data ends inside a run, that run is dropped.
					matchBytesRemaining = 0;
					if (matchByte == thisByte)
					{
						mode = 2;     // next byte holds the count, the one after it the byte to repeat
					} else if (skipCountByte == thisByte)
					{
						mode = 3;     // next 2 bytes hold the count, the one after them the byte to repeat
					} else
					{
						mode = 0;     // just a byte 
						outputBuffer.write(thisByte);
					}
				} 
			} // for
			return outputBuffer.toByteArray();
		}
	}
}
