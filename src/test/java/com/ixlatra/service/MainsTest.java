/*
 * Runs the service's command-line entry points as separate java processes, using this JVM's java
 * binary and class path, with the temporary folder as working directory. Each test then checks the
 * files the child leaves behind. runMain serves the tools that end on their own: it merges stdout
 * and stderr into one file named after the class and requires exit code 0 within 30 seconds. The
 * service test also points the child's data folder at the temporary folder and polls its log file.
 * It then stops the child through its UI socket and scans the merged output for SLF4J's
 * missing-provider warning.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.upgrade.UpgradeSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's tools with a main, run as their users run them: a java process in the install folder.
 */
public class MainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only for mains that end by themselves: a hanging child fails the waitFor assertion after 30
     * seconds, and exitValue is read only after that, since it throws while the process still
     * runs.
     */
    private void runMain(Class<?> main) throws Exception {
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), main.getName()).directory(tmp.getRoot())
                .redirectOutput(tmp.newFile(main.getSimpleName() + ".out")).redirectErrorStream(true).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /**
     * The service as its start command runs it: the parts' java.util.logging lines reach its log with the log4j2
     * ones, and a stop typed through its UI socket ends the process with exit 0.
     */
    @Test
    public void serviceLogsEveryLineAndEndsAtATypedStop() throws Exception {
        // writeConfig's second argument is the port the config gives the authority, here just a
        // free port; its return value is the UI port the child will listen on and the client
        // connects to.
        final int uiPort = EndToEndTest.writeConfig(tmp.getRoot(), ServiceTestFolder.freePort());
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "-Dc42.app.commonDataFolder=" + tmp.getRoot(),
                CPService.class.getName()).directory(tmp.getRoot()).redirectOutput(tmp.newFile("CPService.out"))
                .redirectErrorStream(true).start();
        try {
            final File log = new File(tmp.getRoot(), "log/service.log");
            // "CPService started" is log4j2's, "Backup LISTENING on" the peer controller's java.util.logging line
            EndToEndTest.waitFor(() -> {
                // In the child's first moments the log file may not exist yet, so it counts as
                // empty text until it appears.
                final String text = log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
                return text.contains("CPService started") && text.contains("Backup LISTENING on");
            });
            final ServiceClient client = EndToEndTest.connect(new EndToEndTest.Desktop(), uiPort);
            client.sendCommand("stop");
            // The child must end on its own after the typed stop; if it does not within 30
            // seconds, the finally block kills it.
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            client.stop();
            assertEquals(0, p.exitValue());
            // SLF4J's lines (Netty, Tika...) go to log4j2 as well: SLF4J finds its provider
            final File out = new File(tmp.getRoot(), "CPService.out");
            assertFalse(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("No SLF4J providers"));
        } finally {
            // Runs whether or not an assertion failed, so a failed run never leaves the child
            // service running after the test.
            p.destroyForcibly();
        }
    }

    @Test
    public void historyLoggerMainWritesTheHistoryLog() throws Exception {
        runMain(HistoryLogger.class);
        final File history = HistoryLogger.getFile(new File(tmp.getRoot(), "history.log").getPath());
        final String text = new String(Files.readAllBytes(history.toPath()), StandardCharsets.UTF_8);
        // Expects exactly two lines: an I-marked "Test 1" line, then a W-marked "Test 2" line,
        // each with two space-free fields before the text. (?s) and \R accept any line ending, and
        // the file's text is the failure message.
        assertTrue(text, text.matches("(?s)I \\S+ \\S+ Test 1\\RW \\S+ \\S+ Test 2\\R"));
    }

    @Test
    public void upgradeSupportMainOpensTheUpgradeUiFolder() throws Exception {
        final File ui = new File(tmp.getRoot(), "upgrade/UpgradeUI");
        assertTrue(ui.mkdirs());
        // Starting from owner-only rwx makes the expected rwxr-xr-x a change the main must have
        // made.
        Files.setPosixFilePermissions(ui.toPath(), PosixFilePermissions.fromString("rwx------"));
        runMain(UpgradeSupport.class);
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(ui.toPath())));
    }
}
