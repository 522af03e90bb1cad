/*
 * Carries the identity fields of one unit as public strings, filled either with fixed demo values
 * or from a RollCallElement. toString lists them as label[value] pairs, using the name constants
 * as labels. The class is Serializable, so changing its fields changes the serialized form.
 */
package com.dallerio.controlapplet.ui.template.widgets.loudness;

import com.dallerio.controlapplet.rollcall.network.RollCallElement;

import java.io.Serializable;

public class UnitDetails implements Serializable {
	private static final String OPEN_BRACKET = "[";
	private static final String CLOSE_BRACKET = "]";

	public static final String UNITADDRESS = "UnitAddress";
	public static final String UNITNAME = "UnitName";
	public static final String UNITTYPE = "UnitType";
	public static final String UNITID = "UnitId";
	public static final String UNITVERSION = "UnitVersion";
	public static final String UNITSERIAL = "UnitSerial";

	public String address;

	public String name;

	public String id;

	public String type;

	public String version;

	public String serial;

	/**
	 * Placeholder values used when no real unit is supplied.
	 */
	public UnitDetails() {
		this.address = "0000:00:00";
		this.name = "DemoUnit";
		this.id = "0";
		this.type = "IQDemo";
		this.version = "0.0.0";
		this.serial = "1234567";
	}

	/**
	 * Copies each field from the node once; later changes on the node are not reflected here.
	 */
	public UnitDetails(RollCallElement node) {
		this.address = node.getAddress();
		this.name = node.getUnitName();
		this.id = node.getUnitID();
		this.type = node.getUnitType();
		this.version = node.getUnitVersion();
		this.serial = node.fetchSerialNumber();
	}

	/**
	 * With the demo values this begins "UnitAddress[0000:00:00] UnitName[DemoUnit]
	 * UnitType[IQDemo] UnitId[0]"; type comes before id, unlike the field order.
	 */
	public String toString() {
		StringBuilder tempBuilder = new StringBuilder();
		tempBuilder.append(UNITADDRESS).append(OPEN_BRACKET).append(address).append(CLOSE_BRACKET).append(" ");
		tempBuilder.append(UNITNAME).append(OPEN_BRACKET).append(name).append(CLOSE_BRACKET).append(" ");
		tempBuilder.append(UNITTYPE).append(OPEN_BRACKET).append(type).append(CLOSE_BRACKET).append(" ");
		tempBuilder.append(UNITID).append(OPEN_BRACKET).append(id).append(CLOSE_BRACKET).append(" ");
		tempBuilder.append(UNITVERSION).append(OPEN_BRACKET).append(version).append(CLOSE_BRACKET).append(" ");
		tempBuilder.append(UNITSERIAL).append(OPEN_BRACKET).append(serial).append(CLOSE_BRACKET);
		return tempBuilder.toString();
	}
}
