/*
 * Passes the tag "AppCommand" and Level.INFO to SystemProperties.gc, ignoring any arguments and
 * setting no result.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;

public class GarbageCollectCommand extends ACommonCommand {

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		SystemProperties.gc("AppCommand", Level.INFO);
	}
}
