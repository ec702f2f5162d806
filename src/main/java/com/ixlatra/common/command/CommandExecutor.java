/*
 * Registers commands from annotated static fields and runs them from a comma-separated text line.
 * The constructor builds a name-and-alias lookup table. runAll splits the line, parses each
 * command's arguments and looks each one up. run creates a new command instance, gives it the
 * application and executes it. Failures become error results instead of exceptions.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.RemoteCommand;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CommandExecutor {

    private static final Logger log = Logger.getLogger(CommandExecutor.class.getName());

    /**
     * Checked only against a command's first argument, where a match returns a usage error instead
     * of running the command.
     */
    public static final Set<String> HELP = new HashSet<String>(Arrays.asList("?", "h", "help", "/?", "-?", "-h", "/h", "usage"));

    private final IBackupApp app;

    /**
     * Names and aliases are both keys, so several keys can map to the same CommandInfo. Sorted
     * order is what the value-walking methods below see.
     */
    private final Map<String, CommandInfo> cmds = new TreeMap<String, CommandInfo>();

    public CommandExecutor(final IBackupApp app, final Class<? extends CommonCommand> commandClass) {
        this.app = app;
        // The common commands go in first, so a command of the same name in commandClass replaces
        // them.
        addCommandsFromInterface(cmds, CommonCommand.class, true);
        if (commandClass != null) {
            addCommandsFromInterface(cmds, commandClass, true);
        }
    }

    /**
     * getDeclaredFields reads only fields declared on cls itself. A field that fails to register
     * is logged and skipped while the others continue. An alias silently overwrites any entry
     * already under that key.
     */
    public static void addCommandsFromInterface(final Map<String, CommandInfo> cmds, final Class<? extends CommonCommand> cls,
                                                boolean includeAliases) {
        try {
            final Field[] fields = cls.getDeclaredFields();
            for (final Field f : fields) {
                try {
                    if (!(f.isAnnotationPresent(Command.class) || f.isAnnotationPresent(RemoteCommand.class))) {
                        continue;
                    }
                    final CommandInfo cmd = new CommandInfo(f);
                    final String name = cmd.getName();
                    if (cmds.containsKey(name)) {
                        final CommandInfo overrided = cmds.get(name);
                        log.log(Level.FINER, "CMD:: Override " + overrided.getImpl() + " with " + cmd.getImpl());
                    }
                    cmds.put(name, cmd);
                    if (includeAliases) {
                        final String[] aliases = cmd.getAliases();
                        for (String alias : aliases) {
                            cmds.put(alias, cmd);
                        }
                    }
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Unable to register " + cls.getSimpleName() + "." + f.getName() + ". " + e.getMessage(),
                            e);
                }
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to register commands, " + cls.getName() + ". " + e.getMessage(), e);
        }
    }

    /**
     * @param flat
     *            Should be a flat list of command names (optional arguments separated by spaces) separated by commas.
     *            Example: "help,diagnostics rw archive,test". Commas inside double quotes do not separate commands.
     * @return A List of CommandResults which may vary from success to error. The outputs can be multi-line and very large so use
     *         carefully!
     */
    public final List<CommandResult> runAll(String flat) {
        try {
            final List<CommandResult> results = new ArrayList<CommandResult>();

            if (!LangUtils.hasValue(flat)) {
                // run help by default
                final CommandInfo cmd = cmds.get("help");
                final CommandResult r = run(cmd, new String[0]);
                results.add(r);
                return results;
            }

            flat = flat.trim();

            // Splits on a comma only when an even number of double quotes follows it to the end.
            // For example, echo "a,b",help yields echo "a,b" and help.
            final String[] commands = flat.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String cmdName : commands) {
                boolean usage = false;
                final String[] allArgs = LangUtils.split(cmdName, ' ');
                String[] args = new String[0];
                // With a single token the whole segment stays the command name and is trimmed
                // below.
                if (allArgs.length > 1) {
                    cmdName = allArgs[0];
                    args = new String[allArgs.length - 1];
                    for (int j = 0; j < args.length; j++) {
                        args[j] = allArgs[j + 1];
                        // Only the first argument is tested. For example, "diagnostics ?" yields a
                        // usage error, while "diagnostics rw ?" runs with ? as an argument.
                        if (j == 0) {
                            if (LangUtils.hasValue(args[j]) && HELP.contains(args[j])) {
                                usage = true;
                            }
                        }
                    }
                }
                if (LangUtils.hasValue(cmdName)) {
                    cmdName = cmdName.trim();
                    CommandInfo cmd = cmds.get(cmdName);
                    if (cmd == null) {
                        // An unknown name gets a placeholder info carrying the UNKNOWN error, and
                        // the remaining commands still run.
                        cmd = new CommandInfo(cmdName);
                        final CommandResult result = new CommandResult(cmd, args);
                        result.setError(CPErrors.Command.UNKNOWN);
                        results.add(result);
                    } else if (!usage) {
                        final CommandResult r = run(cmd, args);
                        results.add(r);
                    } else {
                        final CommandResult r = new CommandResult(cmd, args);
                        r.setUsageError();
                        results.add(r);
                    }
                }
            }
            return results;
        } catch (Throwable e) {
            final String msg = "Exception running commands! flat=" + flat + ", " + e;
            log.log(Level.SEVERE, msg, e);
            return new ArrayList<CommandResult>();
        }
    }

    private CommandResult run(final CommandInfo cmd, String[] args) {
        if (args == null) {
            args = new String[0];
        }
        log.info("RUN COMMAND: " + cmd + (args.length > 0 ? ", args=" + Arrays.toString(args) : ""));
        final CommandResult result = new CommandResult(cmd, args);
        try {
            // Entries from @Command carry their class. @RemoteCommand entries are loaded by name
            // at run time. newInstance needs an accessible no-argument constructor, and a new
            // object is made on every run, so command state is never shared between runs.
            final Class<?> cls = (cmd.getCls() != null) ? cmd.getCls() : Class.forName(cmd.getImpl());
            final ICommand cmdImpl = (ICommand) cls.newInstance();
            // init must come before execute because commands reach the backup through the stored
            // application.
            cmdImpl.init(app);
            cmdImpl.execute(result, args);
            return result;
        } catch (CommandUsageException e) {
            result.setUsageError();
            return result;
        } catch (Throwable e) {
            final String msg = "Exception running command! cmd=" + cmd + ", " + e;
            log.log(Level.SEVERE, msg, e);

            // Any other failure becomes a SYSTEM error with the log message as its result text.
            result.setError(CPErrors.Global.SYSTEM);
            result.setResult(msg);
            return result;
        }
    }

    public void getAutoCompleteCommands(Set<String> autoCompleteCommands) {
        final Collection<CommandInfo> values = cmds.values();
        for (CommandInfo v : values) {
            // Hidden commands are included in the development environment. Aliases are never
            // added, only primary names.
            if (v.isVisible() || SystemProperties.isDevEnv()) {
                autoCompleteCommands.add(v.getName());
            }
        }
    }

    public void getAutoActivationChars(Set<Character> autoActivationChars) {
        final Collection<CommandInfo> values = cmds.values();
        for (CommandInfo v : values) {
            if (v.isVisible() || SystemProperties.isDevEnv()) {
                autoActivationChars.add(v.getName().charAt(0));
            }
        }
    }

    public Set<CommandInfo> getVisibleCommands(boolean all) {
        final Set<CommandInfo> visibleCmds = new TreeSet<CommandInfo>();
        final Collection<CommandInfo> values = cmds.values();
        for (CommandInfo cmd : values) {
            // Unlike the autocomplete methods, hidden commands appear only when all is true and
            // the environment is development.
            if (cmd.isVisible() || (all && SystemProperties.isDevEnv())) {
                visibleCmds.add(cmd);
            }
        }
        return visibleCmds;
    }
}
