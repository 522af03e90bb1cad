/*
 * Keeps a single, process-wide, newest-first list of upgrade records and persists it to
 * UpgradeHistory.dat in the default upgrade directory. The file holds tab-separated text lines
 * that are AES-encrypted and then Base64-encoded. getInstance lazily builds the one instance,
 * whose constructor loads and parses the file into UpgradeHistoryEntry objects and then
 * immediately rewrites it. addEntry prepends a record and rewrites the whole file. If the cipher
 * cannot be created, reading yields an empty history and writing does nothing.
 */
package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.common.Base64Coder;
import com.dallerio.controlapplet.common.IOHandler;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class UpgradeHistory {

	/**
	 * Created on the first call to getInstance.
	 */
	private static UpgradeHistory instance;
	/**
	 * Newest first, because addEntry inserts at index 0. getEntries returns this same list object,
	 * not a copy.
	 */
	private ArrayList<UpgradeHistoryEntry> entries;

	// 16-byte AES key placeholder
	private byte[] keyBytes = new byte[16];
	/**
	 * The same key serves both encryption in writeHistoryFile and decryption in readHistoryFile.
	 */
	private SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
	/**
	 * Stays null if the transformation or provider is unavailable; both the read and write paths
	 * check for null before use.
	 */
	Cipher cipher;

	private UpgradeHistory() {
		try {
			cipher = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
		} catch (NoSuchAlgorithmException e) {
		} catch (NoSuchProviderException e) {
		} catch (NoSuchPaddingException e) {
		}
		// Parsing must come before writing. In the reverse order, entries would still be null when
		// the write loop runs.
		this.parseHistoryFile();
		this.writeHistoryFile();
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance.
	 */
	public synchronized static UpgradeHistory getInstance() {
		if (instance == null)
			instance = new UpgradeHistory();

		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Refusing clone keeps the single instance unique.
		throw new CloneNotSupportedException();
	}

	private void parseHistoryFile() {
		this.entries = new ArrayList<UpgradeHistoryEntry>();

		String historyString = this.readHistoryFile();
		if (historyString == null)
			return;

		String lines[] = historyString.split("\n");
		for (String line : lines) {
			// The regex trims whitespace other than tabs from both ends of each line, which
			// removes padding spaces and any trailing carriage return while keeping empty edge
			// fields. The split limit of -1 keeps trailing empty fields. The padding spaces after
			// the last newline form a final line that trims to "", which splits into one element
			// and is skipped by the 13-field check.
			String[] elements = line.replaceAll("^[^\\S\\t]+|[^\\S\\t]+$", "").split("\t", -1);
			if (elements.length == 13) {
				UpgradeHistoryEntry entry = new UpgradeHistoryEntry();
				entry.setTimestamp(elements[0]);
				entry.setSerialNumber(elements[1]);
				entry.setHardware(elements[2]);
				entry.setAddress(elements[3]);
				entry.setPreUpgradeName(elements[4]);
				entry.setPreUpgradeType(elements[5]);
				entry.setPreUpgradeID(elements[6]);
				entry.setPreUpgradeVersion(elements[7]);
				entry.setPackageName(elements[8]);
				entry.setPostUpgradeName(elements[9]);
				entry.setPostUpgradeType(elements[10]);
				entry.setPostUpgradeID(elements[11]);
				entry.setPostUpgradeVersion(elements[12]);
				this.entries.add(entry);
			}
		}
	}

	public synchronized void addEntry(UpgradeHistoryEntry entry) {
		this.entries.add(0, entry);
		this.writeHistoryFile();
	}

	public synchronized ArrayList<UpgradeHistoryEntry> getEntries() {
		return this.entries;
	}

	/**
	 * Scans newest to oldest. The first entry with a matching address decides the result: its
	 * post-upgrade ID unless that equals UNPROGRAMMED_UNIT, otherwise its pre-upgrade ID. When
	 * both IDs are UNPROGRAMMED_UNIT, the scan moves on to an older entry, and it returns "" when
	 * nothing qualifies.
	 */
	public synchronized String getLastIdForAddress(String address) {
		String lastId = "";

		for (UpgradeHistoryEntry entry : this.entries) {
			if (entry.getAddress().equals(address)) {
				if (entry.getPostUpgradeID().equals(UpgradeManager.UNPROGRAMMED_UNIT)) {
					if (entry.getPreUpgradeID().equals(UpgradeManager.UNPROGRAMMED_UNIT)) {
						continue;
					} else {
						lastId = entry.getPreUpgradeID();
					}
				} else {
					lastId = entry.getPostUpgradeID();
				}
				break;
			}
		}

		return lastId;
	}

	/**
	 * Returns null when the file can't be read, the cipher is missing or decryption throws;
	 * parseHistoryFile treats null as an empty history.
	 */
	public synchronized String readHistoryFile() {
		String directoryPath = UpgradeDatabase.getDefaultUpgradeDirectory();
		String historyString = IOHandler.readTextFile(directoryPath + File.separator + "UpgradeHistory.dat", IOHandler.ABSOLUTE_PATH);
		if (historyString == null) {
			return null;
		}
		if (cipher == null) {
			return null;
		}

		byte[] encryptedData = Base64Coder.decode(historyString);
		// The output buffer is the same length as the input because the cipher adds no padding;
		// the bytes are turned into text with the platform default charset.
		byte[] decryptedData = new byte[encryptedData.length];
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
			int decryptLength = cipher.update(encryptedData, 0, encryptedData.length, decryptedData, 0);
			decryptLength += cipher.doFinal(decryptedData, decryptLength);
		} catch (InvalidKeyException e) {
			return null;
		} catch (ShortBufferException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}

		return new String(decryptedData);
	}

	/**
	 * Writes one line per entry with 13 tab-separated fields, in the same column order that
	 * parseHistoryFile reads back.
	 */
	private synchronized void writeHistoryFile() {
		StringBuilder sb = new StringBuilder();

		for (UpgradeHistoryEntry entry : this.entries) {
			sb.append(entry.getTimestamp());
			sb.append("\t");
			sb.append(entry.getSerialNumber());
			sb.append("\t");
			sb.append(entry.getHardware());
			sb.append("\t");
			sb.append(entry.getAddress());
			sb.append("\t");
			sb.append(entry.getPreUpgradeName());
			sb.append("\t");
			sb.append(entry.getPreUpgradeType());
			sb.append("\t");
			sb.append(entry.getPreUpgradeID());
			sb.append("\t");
			sb.append(entry.getPreUpgradeVersion());
			sb.append("\t");
			sb.append(entry.getPackageName());
			sb.append("\t");
			sb.append(entry.getPostUpgradeName());
			sb.append("\t");
			sb.append(entry.getPostUpgradeType());
			sb.append("\t");
			sb.append(entry.getPostUpgradeID());
			sb.append("\t");
			sb.append(entry.getPostUpgradeVersion());
			sb.append("\n");
		}

		String directoryPath = UpgradeDatabase.getDefaultUpgradeDirectory();

		String entriesString = sb.toString();
		// The length is measured in bytes rather than characters, because the AES block size of 16
		// applies to the encoded bytes.
		int rawStringLength = entriesString.getBytes().length;

		// Pad to a whole number of AES blocks, as the cipher uses no padding
		int extraChars = rawStringLength % 16;
		// Example: 35 bytes leaves 3 extra, so the loop appends 13 spaces (i = 3..15) to reach 48.
		if (extraChars != 0) {
			for (int i = extraChars; i < 16; i++)
				sb.append(" ");
			entriesString = sb.toString();
		}
		byte[] rawData = entriesString.getBytes();

		// With no cipher nothing is written, but an entry passed to addEntry still stays in the
		// in-memory list.
		if (cipher != null) {
			byte[] encryptedData = new byte[rawData.length];
			try {
				cipher.init(Cipher.ENCRYPT_MODE, key);
				int encryptLength = cipher.update(rawData, 0, rawData.length, encryptedData, 0);
				encryptLength += cipher.doFinal(encryptedData, encryptLength);

				// Stored as Base64 text, the form that readHistoryFile decodes before decrypting.
				IOHandler.writeTextFile(directoryPath + File.separator + "UpgradeHistory.dat", new String(Base64Coder.encode(encryptedData)));
			} catch (InvalidKeyException e) {
			} catch (ShortBufferException e) {
			} catch (IllegalBlockSizeException e) {
			} catch (BadPaddingException e) {
			} catch (IOException e) {
			}
		}
	}
}
