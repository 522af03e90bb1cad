/*
 * Stand-in for the old args4j option API: an option followed by one word, kept in {@link #value}.
 */
package org.kohsuke.args4j.opts;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineOption;

public class StringOption implements CmdLineOption {
	private final String name;

	/** The word after the option, or null when the option was not given. */
	public String value;

	public StringOption(String name) {
		this.name = name;
	}

	public String getOptionName() {
		return name;
	}

	public int parseArguments(String[] args, int next) throws CmdLineException {
		if (next >= args.length)
			throw new CmdLineException("Option \"" + name + "\" takes an operand");
		value = args[next];
		return 1;
	}
}
