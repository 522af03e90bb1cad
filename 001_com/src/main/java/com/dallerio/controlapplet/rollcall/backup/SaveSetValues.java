package com.dallerio.controlapplet.rollcall.backup;

import java.util.ArrayList;

/**
 * Convenience object that holds saveset values.
 * 
 */
class SaveSetValues {
	
	/**
	 * Insertion order is kept, and writeSaveSetValues replays the entries in this order.
	 */
	ArrayList<SaveSetValue> entries = new ArrayList<SaveSetValue>();
	StringBuilder values;
	StringBuilder errors;
	int valueCount;
	int errorCount;
	
	/**
	 * Adds a value to the list.
	 * @param command
	 * @param separator
	 * @param value
	 */
	void addValue(String command, String separator, String value) {
		entries.add(new SaveSetValue(command, separator, value));
		// valueCount equals entries.size(); errors are counted separately.
		valueCount++;
	}
	
	/**
	 * Gets the values.
	 * @return The values.
	 */
	ArrayList<SaveSetValue> getValues() {
		return entries;
	}
	
	/**
	 * Adds an error to the list
	 * @param error
	 */
	void addError(String error) {
		if (errors == null) {
			errors = new StringBuilder();
			errors.append(error);
		}
		else {
			errors.append("\n");
			errors.append(error);
		}
		errorCount++;
	}
	
	/**
	 * Returns the errors from reading values.
	 * @return The errors.
	 */
	String getErrors() {
		return errors.toString();
	}
	
	/**
	 * Returns the count of values added.
	 * @return The valueCount.
	 */
	int getValueCount() {
		return valueCount;
	}
	
	/**
	 * Returns the count of errors.
	 * @return The errorCount.
	 */
	int getErrorCount() {
		return errorCount;
	}
	
	/**
	 * Convenience object of a saveset value
	 *
	 */
	class SaveSetValue {
		
		private String command;
		private String separator;
		private String value;
		private String name;
		
		/**
		 * Creates a saveset value.
		 * @param command
		 * @param separator
		 * @param value
		 */
		public SaveSetValue(String command, String separator, String value) {
			this.command = command;
			this.separator = separator;
			this.value = value;
		}
		
		/**
		 * Returns the command.
		 * @return The command.
		 */
		public String getCommand() {
			return command;
		}
		
		/**
		 * Returns the separator value.
		 * @return The separator value.
		 */
		public String getSeparator() {
			return separator;
		}
		
		/**
		 * Returns the particular value for this command.
		 * @return The particular value.
		 */
		public String getValue() {
			return value;
		}
		
		/**
		 * Returns the name.
		 * @return The name.
		 */
		public String getName() {
			return name;
		}
		
		/**
		 * Sets the name to the named parameter.
		 * @param name
		 */
		public void setName(String name) {
			this.name = name;
		}
	}
}
