/*
 * Ends the whole JVM with exit status 0, ignoring any arguments.
 */
package com.ixlatra.common.command;

public class ShutdownCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		System.exit(0);
	}

}
