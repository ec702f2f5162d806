/*
 * Builds the help listing by collecting command info from the CommonCommand interface into a
 * TreeMap, so entries come out in key order. It keeps the visible entries, or every entry when the
 * first argument is "all" and the environment is a dev one, and sets that list as the result.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class HelpCommand extends ACommonCommand {

	public interface Argument {
		public static final String ALL = "all";
	}

	public HelpCommand() {
		super();
	}

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		final boolean all = args.length > 0 && Argument.ALL.equalsIgnoreCase(args[0]);
		final Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
		final Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();

		CommandExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);

		final Collection<CommandInfo> values = cmdMap.values();
		for (CommandInfo cmd : values) {
			// Hidden commands pass only when both the "all" argument and a dev environment hold;
			// "ALL" matches too, since the check ignores case.
			if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
				cmds.add(cmd);
			}
		}
		result.setResult(cmds);
	}

}
