/*
 * Builds a sorted name-to-value map of the system properties, filtered by a case-insensitive
 * substring, and sets it as the result; a leading "all" is skipped before the filter is read.
 */
package com.ixlatra.common.command;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * prop.show [all] [filter]: the system properties by name, those whose name holds the filter (ignoring case) when one
 * is given.
 */
public class PropertyShowCommand extends ACommonCommand {

    public interface Argument {
        String ALL = "all";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        int i = 0;
        if (args.length > i && Argument.ALL.equalsIgnoreCase(args[i])) {
            i++;
        }
        // After an optional "all" at most one filter may follow: "all x" and "x" pass, while "all
        // x y" or "x y" throw.
        if (args.length > i + 1) {
            throw new CommandUsageException();
        }
        final String filter = args.length > i ? args[i].toLowerCase() : null;
        // A TreeMap keeps names sorted; lowercasing both the filter and each name gives the
        // case-insensitive match.
        final Map<String, String> matches = new TreeMap<String, String>();
        final Properties props = System.getProperties();
        for (String name : props.stringPropertyNames()) {
            if (filter == null || name.toLowerCase().contains(filter)) {
                matches.put(name, props.getProperty(name));
            }
        }
        result.setResult(matches);
    }
}
