package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CPServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The service starts, logs it, and on a termination signal (as Ctrl-C) stops its parts and ends. */
    @Test(timeout = 60000)
    public void startsAndStopsOnSignal() throws Exception {
        final File logDir = tmp.newFolder("log");
        ServiceTestFolder.use(tmp.getRoot()); // the process's data folder is its working folder
        System.clearProperty("c42.app.commonDataFolder");
        final ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dcore.log.path=" + logDir,
                CPService.class.getName());
        pb.environment().put("C42_CONSOLE_LOGGING_ENABLED", "true");
        pb.directory(tmp.getRoot());
        pb.redirectErrorStream(true);
        final Process process = pb.start();
        final StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
                if (line.contains("CPService started")) {
                    process.toHandle().destroy();
                }
            }
        }
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        final String log = out.toString();
        assertTrue(log, log.contains("CPService started"));
        assertTrue(log, log.contains("SystemWatcher stopped."));
        assertTrue(log, log.contains("CPService stopped"));
        assertEquals(log, 143, process.exitValue());
        assertTrue(new File(logDir, "service.log").length() > 0);
        assertTrue(new File(logDir, "history.log.0").exists());
    }
}
