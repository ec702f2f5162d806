/*
 * Runs sh commands through SystemCommandRunner and checks that start() returns the exit code after
 * the output has been collected.
 */
package com.renrilin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A command's exit code and what it writes, kept apart or together as asked (DumpCommand's vss script, the Time
 * Machine exclusion).
 */
public class SystemCommandRunnerTest {

    @Test
    public void collectsOutputErrorAndExitCode() throws Exception {
        String[] cmd = { "sh", "-c", "echo out; echo err 1>&2; exit 3" };
        StringBuilder out = new StringBuilder();
        StringBuilder err = new StringBuilder();
        // The sinks are separate: "echo out" lands in out, "echo err 1>&2" lands in err, and "exit
        // 3" is the value start() returns.
        assertEquals(3, new SystemCommandRunner(cmd).stdOut(out).stdErr(err).start());
        assertEquals("out\n", out.toString());
        assertEquals("err\n", err.toString());

        StringBuilder both = new StringBuilder();
        // With the second constructor argument true, standard error goes to the stdOut sink, so
        // the error line is found there.
        assertEquals(0, new SystemCommandRunner(new String[] { "sh", "-c", "echo err 1>&2" }, true).stdOut(both).start());
        assertEquals("err\n", both.toString());
    }
}
