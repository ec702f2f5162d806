/*
 * Returns the commands declared by the common and service command interfaces. They are gathered
 * into one TreeMap, so the result comes out in key order. Commands not marked visible are included
 * only when the first argument is "all" and the environment is a dev environment; anywhere else
 * "all" changes nothing.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.ServiceCommand;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class HelpCommand extends AServiceCommand {

    public HelpCommand() {
    }

    public interface Argument {
        String ALL = "all";
    }

    public void execute(CommandResult result, String... args) throws Exception {
        boolean all = args.length > 0 && Argument.ALL.equalsIgnoreCase(args[0]);
        Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
        Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();
        CommandExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        CommandExecutor.addCommandsFromInterface(cmdMap, ServiceCommand.class, false);

        Collection<CommandInfo> values = cmdMap.values();

        for (CommandInfo cmd : values) {
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv()) ) {
                cmds.add(cmd);
            }
        }
        // The result is the filtered list built from the map's values, so it keeps the sorted
        // order.
        result.setResult(cmds);
    }
}
