package com.dallerio.controlapplet.rollcall.backup;

/**
 * Defines a related 'set' of commands for backup.
 * Used to pass state to backup routines saying the following:
 * 1. Set name/code (command number)
 * 2. Included in backup or not
 * 3. Whether string values are preferred
 *
 */
public class SaveSet {

	private String commandNumber;
	private boolean included;
	private boolean stringPreferred;

	/**
	 * Starts excluded and not string-preferred.
	 */
	public SaveSet(String commandNumber) {
		this.commandNumber = commandNumber;
		included = false;
		stringPreferred = false;
	}

	public String getCommandNumber() {
		return commandNumber;
	}

	public void include(boolean included) {
		this.included = included;
	}

	public boolean isIncluded() {
		return included;
	}

	public void setStringPreferred(boolean stringPreferred) {
		this.stringPreferred = stringPreferred;
	}

	public boolean getStringPreferred() {
		return stringPreferred;
	}
}
