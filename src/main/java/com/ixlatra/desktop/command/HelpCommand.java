/*
 * Produces the result for a help request: CommandInfo entries from the common and desktop command
 * interfaces, ordered by name through a TreeMap and returned as a collection.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class HelpCommand implements IDesktopCommand {

    public interface Argument {
        String ALL = "all";

    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // 'all', in any case, as the first argument adds hidden commands, but only in a
        // development environment; elsewhere it behaves as if no argument was given.
        boolean all = args.length > 0 && Argument.ALL.equalsIgnoreCase(args[0]);

        Collection<CommandInfo> cmds = new ArrayList<CommandInfo>();
        Map<String, CommandInfo> cmdMap = new TreeMap<String, CommandInfo>();
        CommandExecutor.addCommandsFromInterface(cmdMap, CommonCommand.class, false);
        CommandExecutor.addCommandsFromInterface(cmdMap, DesktopCommand.class, false);
        Collection<CommandInfo> values = cmdMap.values();
        for (CommandInfo cmd : values) {
            // Evaluated as visible || (all && devEnv), since && binds tighter than ||.
            if (cmd.isVisible() || all && SystemProperties.isDevEnv()) {
                cmds.add(cmd);
            }
        }
        result.setResult(cmds);
    }

    @Override
    public void init(IBackupApp app) {
    }
}
