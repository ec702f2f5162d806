/*
 * Takes exactly a name and a value, else a usage exception; it sets no result, so the result stays
 * null.
 */
package com.ixlatra.common.command;

/**
 * prop.set &lt;name&gt; &lt;value&gt;: sets a system property.
 */
public class PropertySetCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length != 2) {
            throw new CommandUsageException();
        }
        System.setProperty(args[0], args[1]);
    }
}
