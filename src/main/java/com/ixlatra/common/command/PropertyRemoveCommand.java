/*
 * Exactly one argument, else a usage exception; the result is null when the property was not set,
 * since clearProperty returns the previous value.
 */
package com.ixlatra.common.command;

/**
 * prop.remove &lt;name&gt;: removes a system property; the result is its old value.
 */
public class PropertyRemoveCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length != 1) {
            throw new CommandUsageException();
        }
        result.setResult(System.clearProperty(args[0]));
    }
}
