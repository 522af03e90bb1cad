/*
 * Stand-in for the old args4j option API that Main uses (args4j 2.x no longer has it).
 */
package org.kohsuke.args4j;

public class CmdLineException extends Exception {
	public CmdLineException(String message) {
		super(message);
	}
}
