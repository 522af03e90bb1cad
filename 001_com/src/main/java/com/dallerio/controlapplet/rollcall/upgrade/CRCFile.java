package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.library.io.ExtendedFile;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeMap;

/**
 * Container class for storing CRC-32 checksums. The checksums are organized by
 * their filenames. The filenames are compared in a case insensitive manner when
 * they are organized.
 */
public class CRCFile {

	/*------------------+ Variables +-----------------------------------------*/

	/** The management structure for the checksums */
	private TreeMap<String, Integer> crcEntries;

	/*----------------------+ Constructors +----------------------------------*/

	/**
	 * Creates a CRC file from the given contents of a file.
	 * 
	 * @param text the contents of the file in a text string
	 */
	public CRCFile(String text) {
		// Keys are compared case-insensitively, so "A.BIN" and "a.bin" are one entry; a later put
		// replaces the CRC but keeps the spelling of the first key.
		crcEntries = new TreeMap<String, Integer>(new CaseInsensitiveStringComparator());

		// Null text gives an empty file with zero entries.
		if (text == null) {
			return;
		}

		// Split the text into lines
		String[] lines = text.split("\n");
		for (String line : lines) {
			// trim also removes the trailing \r of CRLF line endings.
			line = line.trim();

			// Ignore comments
			if (line.startsWith(";")) {
				continue;
			}
			// Now we have to separate the CRC from the filename
			// Replace all consecutive spaces with one space
			while (line.contains("  ")) {
				// Only spaces are collapsed; a line separated by tabs stays one token and is
				// skipped below.
				line = line.replace("  ", " ");
			}

			String[] crcLine = line.split(" ");
			// Blank lines and lines with more or fewer than two tokens, such as filenames with
			// spaces, are skipped.
			if (crcLine.length == 2) {
				// Strip out the hex prefix
				String crc = crcLine[0];
				// The prefix check ignores case, so "0X" is stripped too.
				if (crc.toLowerCase().startsWith("0x")) {
					crc = crc.substring(2);
				}

				// Example: FFFFFFFF parses to 4294967295 and is stored as int -1. A token that is
				// not hex throws NumberFormatException out of the constructor.
				String filename = crcLine[1];
				// Parsed as long so that checksums with the highest bit set are accepted
				crcEntries.put(filename, (int) Long.parseLong(crc, 16));
			}
		}
	}

	/*------------------------+ Accessors +----------------------------------*/

	public int getEntryCount() {
		return crcEntries.size();
	}

	public void addEntry(String filename, int crc) {
		crcEntries.put(filename, crc);
	}

	public void removeEntry(String filename) {
		crcEntries.remove(filename);
	}

	public ArrayList<String> getFilenames() {
		return new ArrayList<String>(crcEntries.keySet());
	}

	public boolean hasCRC(String filename) {
		return crcEntries.containsKey(filename);
	}

	/**
	 * Returns 0 for an unknown name, which cannot be told apart from a real CRC of 0; use hasCRC
	 * first.
	 */
	public int getCRC(String filename) {
		if (crcEntries.containsKey(filename)) {
			return crcEntries.get(filename);
		}
		return 0;
	}

	public String getHexCRC(String filename) {
		String hexString = Integer.toHexString(getCRC(filename));
		// Pads to eight lowercase digits, e.g. 0x1a2b becomes "0x00001a2b"; negative values
		// already have eight digits.
		int leadingZeros = 8 - hexString.length();
		for (int i = 0; i < leadingZeros; i++) {
			hexString = "0" + hexString;
		}
		return "0x" + hexString;
	}

	/*--------------------------+ Methods +---------------------------------*/

	public boolean equals(Object o) {
		if (!(o instanceof CRCFile)) {
			return false;
		}
		CRCFile other = (CRCFile) o;
		// If the number of entries aren't the same, the two can't be equal
		if (other.getEntryCount() != this.getEntryCount()) {
			return false;
		}

		// Check each one against the other to see if the CRC are the same
		for (String filename : crcEntries.keySet()) {
			// Lookups in other ignore case, so names differing only in case count as the same
			// file.
			if (!other.hasCRC(filename) || !this.hasCRC(filename))
				return false;

			if (other.getCRC(filename) != this.getCRC(filename))
				return false;
		}
		// We have nothing to complain about, must be equal
		return true;
	}

	/**
	 * Compares this CRC File with another CRC File and returns all the entries,
	 * which were mentioned in this and not in other.<br>
	 * This method will not affect any of the given two CRC Files.
	 * 
	 * @param other the other CRC file, with which this should be compared
	 * @return the list of entries, which are not contained in other, but in this
	 */
	public ArrayList<String> getUnmentionedEntries(CRCFile other) {
		ArrayList<String> result = new ArrayList<String>();
		if (other == null) {
			return result;
		}

		for (String filename : crcEntries.keySet()) {
			if (!other.hasCRC(filename)) {
				result.add(filename);
			}
		}

		return result;
	}

	public void write(String filename) throws IOException {
		StringBuilder builder = new StringBuilder();

		builder.append("; List of file checksums\n");
		builder.append("; ======================\n");
		builder.append(";\n");
		builder.append(";  CRC      FileName\n");
		// Write out each file and its checksum
		for (String fileName : crcEntries.keySet()) {
			// Two spaces separate CRC and name, in the form the constructor reads back; entries
			// come out sorted case-insensitively.
			builder.append(getHexCRC(fileName)).append("  ").append(fileName).append("\n");
		}

		builder.append(";\n");
		builder.append("; END OF FILE\n");

		ExtendedFile file = new ExtendedFile(filename);
		try {
			// Overwrites any existing file, using the platform default encoding.
			FileWriter writer = new FileWriter(file);
			writer.write(builder.toString());
			writer.close();
		} catch (IOException ex) {
			throw ex;
		}
	}

	/**
	 * Also reports a change when either file is null or either lacks the entry; only equal CRCs
	 * present in both count as unchanged.
	 */
	public static boolean hasCRCChanged(CRCFile newFile, CRCFile oldFile, String filename) {
		// The opposite of equal (ie. unequal)
		return !(newFile != null && oldFile != null && newFile.hasCRC(filename) && oldFile.hasCRC(filename) && newFile.getCRC(filename) == oldFile.getCRC(filename));
	}

	/*-----------------------+ Inner classes +-------------------------------*/

	/**
	 * Comparator which orders two Strings lexicographically, ignoring their
	 * case.
	 */
	private class CaseInsensitiveStringComparator implements Comparator {
		public int compare(Object s1, Object s2) {
			String str1 = (String) s1;
			String str2 = (String) s2;

			// toUpperCase uses the default locale.
			return str1.toUpperCase().compareTo(str2.toUpperCase());
		}

	}
}
