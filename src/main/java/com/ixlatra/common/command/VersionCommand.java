/*
 * No argument gives this build's version string, one argument is read as a long and formatted, and
 * more than one is a usage error.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPVersion;

/**
 * version [number]: the version date/time string of the given long version number, or of this build.
 */
public class VersionCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 0) {
            result.setResult(CPVersion.asString());
        } else if (args.length == 1) {
            try {
                result.setResult(CPVersion.asString(Long.parseLong(args[0])));
            } catch (NumberFormatException e) {
                // A number that does not parse, such as "abc", becomes a usage exception carrying
                // the parser's message.
                throw new CommandUsageException(e.getMessage());
            }
        } else {
            throw new CommandUsageException();
        }
    }
}
