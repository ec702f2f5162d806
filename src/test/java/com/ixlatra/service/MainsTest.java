package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.history.HistoryLogger;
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

    private void runMain(Class<?> main) throws Exception {
        final Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), main.getName()).directory(tmp.getRoot())
                .redirectOutput(tmp.newFile(main.getSimpleName() + ".out")).redirectErrorStream(true).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    public void historyLoggerMainWritesTheHistoryLog() throws Exception {
        runMain(HistoryLogger.class);
        final File history = HistoryLogger.getFile(new File(tmp.getRoot(), "history.log").getPath());
        final String text = new String(Files.readAllBytes(history.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.matches("(?s)I \\S+ \\S+ Test 1\\RW \\S+ \\S+ Test 2\\R"));
    }

    @Test
    public void upgradeSupportMainOpensTheUpgradeUiFolder() throws Exception {
        final File ui = new File(tmp.getRoot(), "upgrade/UpgradeUI");
        assertTrue(ui.mkdirs());
        Files.setPosixFilePermissions(ui.toPath(), PosixFilePermissions.fromString("rwx------"));
        runMain(UpgradeSupport.class);
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(ui.toPath())));
    }
}
