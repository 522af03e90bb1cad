/*
 * Stand-in for the old args4j option API that Main uses (args4j 2.x no longer has it): a small
 * parser of "-name [value]" options. An option it does not know throws CmdLineException; words
 * that are no option are skipped.
 */
package org.kohsuke.args4j;

import java.util.LinkedHashMap;
import java.util.Map;

public class CmdLineParser {
	private final Map<String, CmdLineOption> options = new LinkedHashMap<String, CmdLineOption>();

	public void addOption(CmdLineOption option) {
		options.put(option.getOptionName(), option);
	}

	public void parse(String[] args) throws CmdLineException {
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("-"))
				continue;
			CmdLineOption option = options.get(args[i]);
			if (option == null)
				throw new CmdLineException("\"" + args[i] + "\" is not a valid option");
			i += option.parseArguments(args, i + 1);
		}
	}
}
