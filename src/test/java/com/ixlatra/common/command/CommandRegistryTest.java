/*
 * Registers the commands of CommonCommand and ServiceCommand into a sorted map and checks that
 * some older names are present. It then creates every registered implementation through its public
 * no-argument constructor and casts it to ICommand.
 */
package com.ixlatra.common.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The names the executor registers from CommonCommand and ServiceCommand, as the service's executor does.
 */
public class CommandRegistryTest {

    /**
     * Every name and alias loads as a command the executor can make (no-arg constructor, ICommand), and the older
     * names are among them.
     */
    @Test
    public void everyCommandNameLoadsItsClass() {
        final Map<String, CommandInfo> cmds = new TreeMap<String, CommandInfo>();
        CommandExecutor.addCommandsFromInterface(cmds, CommonCommand.class, true);
        CommandExecutor.addCommandsFromInterface(cmds, ServiceCommand.class, true);
        for (String name : Arrays.asList("select", "dump.all", "diagnose.blockManifest", "verify.blockManifest", "pruneFileHistories")) {
            assertTrue(name, cmds.containsKey(name));
        }
        // Failures are collected instead of stopping at the first, and Throwable is caught because
        // a missing class, a missing constructor, a bad cast or a linkage error each throws a
        // different type.
        final List<String> failed = new ArrayList<String>();
        for (Map.Entry<String, CommandInfo> e : cmds.entrySet()) {
            final String impl = e.getValue().getImpl();
            try {
                ICommand.class.cast(Class.forName(impl).getConstructor().newInstance());
            } catch (Throwable t) {
                failed.add(e.getKey() + " -> " + impl + ": " + t);
            }
        }
        // Comparing with an empty list prints every failure, in the TreeMap's name order, in the
        // assertion message.
        assertEquals(new ArrayList<String>(), failed);
    }
}
