/*
 * Stand-in for the old args4j option API: an option that is on when it is given.
 */
package org.kohsuke.args4j.opts;

import org.kohsuke.args4j.CmdLineOption;

public class BooleanOption implements CmdLineOption {
	private final String name;

	private boolean on;

	public BooleanOption(String name) {
		this.name = name;
	}

	public String getOptionName() {
		return name;
	}

	public int parseArguments(String[] args, int next) {
		on = true;
		return 0;
	}

	public boolean isOn() {
		return on;
	}
}
