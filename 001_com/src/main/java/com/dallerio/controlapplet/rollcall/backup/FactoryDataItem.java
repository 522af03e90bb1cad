/*
 * Holds the read and write command numbers for one factory data setting, plus a value that stays
 * null until setValue stores an entry.
 */
package com.dallerio.controlapplet.rollcall.backup;

import com.dallerio.controlapplet.rollcall.control.ControlEntry;

public class FactoryDataItem {
	private int readCommand;
	private int writeCommand;
	private ControlEntry value;

	public FactoryDataItem(int readCmd, int writeCmd) {
		readCommand = readCmd;
		writeCommand = writeCmd;
	}

	public int getReadCommand() {
		return readCommand;
	}

	public int getWriteCommand() {
		return writeCommand;
	}

	public void setValue(ControlEntry value) {
		this.value = value;
	}

	public ControlEntry getValue() {
		return value;
	}
}
