/*
 * Holds one upgrade record: the device's serial number, hardware and address, its name, type, ID
 * and version before and after the upgrade, and the package used. It is a plain bean whose
 * constructor stamps the current time. UpgradeHistory stores and reloads each field as one
 * tab-separated column, in declaration order.
 */
package com.dallerio.controlapplet.rollcall.upgrade;

import com.dallerio.controlapplet.common.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpgradeHistoryEntry {

	/**
	 * The timestamp is the first column; the constructor's value is replaced by setTimestamp when
	 * an entry is loaded from the history file.
	 */
	private String timestamp;
	/**
	 * Fields other than timestamp start as null. StringBuilder.append writes a null String as the
	 * text "null", so unset fields are saved that way.
	 */
	private String serialNumber;
	private String hardware;
	private String address;
	private String preUpgradeName;
	private String preUpgradeType;
	private String preUpgradeID;
	private String preUpgradeVersion;
	private String packageName;
	private String postUpgradeName;
	private String postUpgradeType;
	private String postUpgradeID;
	private String postUpgradeVersion;

	public UpgradeHistoryEntry() {
		Date now = new Date();
		// The pattern yields 19 characters in the JVM's default time zone.
		this.timestamp = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss").format(now);
		// The result is passed to Utility.rightPad with a width of 20. parseHistoryFile trims only
		// the ends of a line, so padding inside this first column is read back as written.
		this.timestamp = Utility.rightPad(this.timestamp, 20);
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getHardware() {
		return hardware;
	}

	public void setHardware(String hardware) {
		this.hardware = hardware;
	}

	/**
	 * getLastIdForAddress matches records by calling equals on this value against the requested
	 * address.
	 */
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPreUpgradeName() {
		return preUpgradeName;
	}

	public void setPreUpgradeName(String preUpgradeName) {
		this.preUpgradeName = preUpgradeName;
	}

	public String getPreUpgradeType() {
		return preUpgradeType;
	}

	public void setPreUpgradeType(String preUpgradeType) {
		this.preUpgradeType = preUpgradeType;
	}

	/**
	 * Used by getLastIdForAddress as the fallback when the post-upgrade ID equals
	 * UNPROGRAMMED_UNIT.
	 */
	public String getPreUpgradeID() {
		return preUpgradeID;
	}

	public void setPreUpgradeID(String preUpgradeID) {
		this.preUpgradeID = preUpgradeID;
	}

	public String getPreUpgradeVersion() {
		return preUpgradeVersion;
	}

	public void setPreUpgradeVersion(String preUpgradeVersion) {
		this.preUpgradeVersion = preUpgradeVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPostUpgradeName() {
		return postUpgradeName;
	}

	public void setPostUpgradeName(String postUpgradeName) {
		this.postUpgradeName = postUpgradeName;
	}

	public String getPostUpgradeType() {
		return postUpgradeType;
	}

	public void setPostUpgradeType(String postUpgradeType) {
		this.postUpgradeType = postUpgradeType;
	}

	/**
	 * Preferred by getLastIdForAddress unless it equals UNPROGRAMMED_UNIT.
	 */
	public String getPostUpgradeID() {
		return postUpgradeID;
	}

	public void setPostUpgradeID(String postUpgradeID) {
		this.postUpgradeID = postUpgradeID;
	}

	public String getPostUpgradeVersion() {
		return postUpgradeVersion;
	}

	public void setPostUpgradeVersion(String postUpgradeVersion) {
		this.postUpgradeVersion = postUpgradeVersion;
	}

}
