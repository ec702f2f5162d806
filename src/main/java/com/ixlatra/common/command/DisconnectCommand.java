/*
 * A single argument must parse as a long; otherwise Long.parseLong throws NumberFormatException
 * out of execute instead of a usage exception.
 */
package com.ixlatra.common.command;

public class DisconnectCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		// With no arguments, every peer is disconnected; with one, only that guid. Two or more
		// arguments do nothing.
		if (args.length == 0) {
			app.getPeer().disconnect();
		} else if (args.length == 1) {
			app.getPeer().disconnect(Long.parseLong(args[0]));
		}
	}

}
