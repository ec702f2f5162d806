/*
 * Checks the dynamic log file and thread dumps set up by C42LoggerConfig. The class-level setup
 * sets the test-environment property and activates the log file in the class temp folder once,
 * before any test logs. Both tests then read that file back. The first checks the line format,
 * that setLevel lowers one logger's level while the root stays at INFO, and that the root logger
 * has the console appender. The second holds a monitor that another thread blocks on, then checks
 * the dump text and that the log file gets two dumps.
 */
package com.renrilin.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class C42LoggerConfigTest {

    /**
     * A class rule, because the one log file activated in the class setup must outlive every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File logFile;

    @BeforeClass
    public static void activateLogFile() {
        // Set before activation, so the test-environment configuration, including the root console
        // appender, is the one loaded.
        System.setProperty("c42.system.test.env", "true");
        logFile = new File(tmp.getRoot(), "dynamic.log");
        C42LoggerConfig.activateC42LogFile(logFile.getPath());
    }

    private static String logText() throws Exception {
        return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logFileGetsFormattedMessagesAndSetLevelApplies() throws Exception {
        Logger log = LoggerFactory.getLogger(C42LoggerConfigTest.class);
        // The placeholders take 3 and the list; the regex below expects the list as [a,b] and the
        // newline as a literal backslash-n, keeping the entry on one line.
        log.info("copied {} files of {}\nnext line", 3, Arrays.asList("a", "b"));
        // Logged while the class logger still inherits INFO, so it must not reach the file.
        log.debug("debug before setLevel");
        C42LoggerConfig.setLevel(C42LoggerConfigTest.class, Level.DEBUG);
        log.debug("debug after setLevel");

        String text = logText();
        // Expects a timestamp of three two-digit groups, a time with milliseconds, the level
        // padded with spaces and the logger name in brackets ending in the class name.
        assertTrue(text, Pattern.compile("(?m)^\\[\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} INFO  .*"
                + "C42LoggerConfigTest\\] copied 3 files of \\[a,b\\]\\\\nnext line$").matcher(text).find());
        assertFalse(text, text.contains("debug before setLevel"));
        assertTrue(text, text.contains("DEBUG") && text.contains("debug after setLevel"));
        assertEquals(Level.DEBUG, C42LoggerConfig.getLevel(C42LoggerConfigTest.class));
        assertEquals(Level.INFO, C42LoggerConfig.getRootLevel());
        // The test environment puts the xml's console appender on the root logger.
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        assertTrue(ctx.getConfiguration().getLoggerConfig("").getAppenders().containsKey("Console"));
    }

    @Test
    public void threadDumpShowsStatesAndMonitorsAndGoesToBothLogs() throws Exception {
        final Object lock = new Object();
        Thread blocked = new Thread(() -> {
            synchronized (lock) {
                // This thread cannot enter the block until the test thread leaves its synchronized
                // section.
                lock.hashCode();
            }
        }, "blocked-on-lock");
        // As a daemon, the thread cannot keep the JVM alive if it never gets the lock.
        blocked.setDaemon(true);
        ThreadDumpLogger dumper = LoggerFactory.getCustomLogger().getThreadDumpLogger();
        StringBuilder dump = new StringBuilder();
        synchronized (lock) {
            blocked.start();
            // Dumping only once the thread is BLOCKED makes the "waiting for monitor entry" line
            // certain.
            while (blocked.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            dumper.dumpThreads(1, dump::append);
            // Still inside the lock, so this dump shows the same states as the first one.
            dumper.dumpThreadsToComAndThreadLogs();
        }
        blocked.join();

        // The dump is expected to name the monitor by its identity hash code in decimal and its
        // class.
        String monitor = "<" + System.identityHashCode(lock) + "> (a java.lang.Object)";
        // Starting the text at the quoted thread name restricts the check to that thread's entry
        // and the ones after it.
        String blockedPart = dump.substring(dump.indexOf("\"blocked-on-lock\""));
        assertTrue(dump.toString(), blockedPart.contains("waiting for monitor entry"));
        String mainPart = dump.substring(dump.indexOf("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(dump.toString(), mainPart.contains("- locked " + monitor));

        String text = logText();
        // A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of dump headers in the file.
        assertEquals(2, text.split("Full thread dump", -1).length - 1);
    }
}
