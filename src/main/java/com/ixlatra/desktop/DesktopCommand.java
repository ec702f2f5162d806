/*
 * Splits a comma separated command line and routes each command by its first word. Names found in
 * the desktop command interface run at once through a local executor; everything else is passed
 * back, in its order, as one string for the service.
 */
package com.ixlatra.desktop;

import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Runs typed commands in the desktop: of a comma separated list, the desktop's own commands
 * (com.ixlatra.desktop.command.DesktopCommand: help, window.size, show.stats) run here; the rest are for the
 * service.
 */
public class DesktopCommand {

	private static final Logger log = Logger.getLogger(DesktopCommand.class.getName());

	private static final CommandExecutor exec = new CommandExecutor(null,
		com.ixlatra.desktop.command.DesktopCommand.class);
	/**
	 * Filled once, in the static block, with the command names of the desktop interface; it serves
	 * as the lookup table for routing.
	 */
	private static final Map<String, CommandInfo> local = new HashMap<String, CommandInfo>();
	static {
		CommandExecutor.addCommandsFromInterface(local, com.ixlatra.desktop.command.DesktopCommand.class, true);
	}

	/**
	 * Runs the desktop's commands of the list (each result logged).
	 * 
	 * @return the other commands, comma separated, for the service (empty when none)
	 */
	public static String runAll(String flat) {
		List<String> remote = new ArrayList<String>();
		if (flat == null) {
			return "";
		}
		// Splits on commas followed by an even number of double quotes, that is, commas outside
		// quotes: help, dump "a,b" gives help and dump "a,b".
		for (String cmd : flat.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)")) {
			String trimmed = cmd.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			// The command's name is its text up to the first space; window.size 800 600 is looked
			// up as window.size.
			String name = trimmed.split(" ")[0];
			if (local.containsKey(name)) {
				// The executor may return several results for one command; each is only logged,
				// never returned to the caller.
				for (CommandResult r : exec.runAll(trimmed)) {
					log.info(r.toString());
				}
			} else {
				remote.add(trimmed);
			}
		}
		return String.join(",", remote);
	}
}
