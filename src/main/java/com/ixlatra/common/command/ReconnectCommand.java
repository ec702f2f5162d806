/*
 * Disconnects the app's peer, waits via ThreadUtils.delay(500L), then connects again, either as a
 * whole with no arguments or for the one numeric guid given; other argument counts do nothing.
 */
package com.ixlatra.common.command;

import com.renrilin.lang.ThreadUtils;

public class ReconnectCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		if (args.length == 0) {
			app.getPeer().disconnect();
			ThreadUtils.delay(500L);
			app.getPeer().connect();
		} else if (args.length == 1) {
			final long guid = Long.parseLong(args[0]);
			app.getPeer().disconnect(guid);
			ThreadUtils.delay(500L);
			app.getPeer().connect(guid);
		}
	}

}
