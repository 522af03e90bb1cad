/*
 * Holds an ordered list of command names and answers whether a command is included in backup
 * files.
 */
package com.dallerio.controlapplet.rollcall.backup;

import java.util.ArrayList;

/**
 * Methods to filter specifically named commands for inclusion in backup files.
 *
 */
public class SaveSetFilter {

	/**
	 * The list allows duplicates, and remove deletes only the first occurrence, so a command added
	 * twice still matches after one removal.
	 */
	private ArrayList<String> commands;

	public SaveSetFilter() {
		commands = new ArrayList<String>();
	}

	/**
	 * The clone gets its own list, so adding or removing commands in one does not affect the
	 * other.
	 */
	public SaveSetFilter clone() {
		SaveSetFilter clone = new SaveSetFilter();
		for (String command : commands) {
			clone.addCommand(command);
		}
		return clone;
	}

	public void addCommand(String command) {
		commands.add(command);
	}

	public void removeCommand(String command) {
		commands.remove(command);
	}

	public boolean contains(String command) {
		return commands.contains(command);
	}
	
	/**
	 * Writes one command per line. An empty filter gives "".
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (String command : commands) {
			builder.append(command);
			builder.append("\n");
		}
		return builder.toString();
	}

}
