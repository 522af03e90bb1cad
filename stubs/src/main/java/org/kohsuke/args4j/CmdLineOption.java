/*
 * Stand-in for the old args4j option API: what every option does with the words after its name.
 */
package org.kohsuke.args4j;

public interface CmdLineOption {
	/** The option's name, with its leading dash. */
	String getOptionName();

	/**
	 * Takes the words that follow the option's name, starting at {@code next}, and returns how
	 * many it used.
	 */
	int parseArguments(String[] args, int next) throws CmdLineException;
}
