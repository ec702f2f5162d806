package com.ixlatra.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.backup.BackupController;
import com.renrilin.watcher.SystemWatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's life as its start command runs it (main waits in waitForStop): the backup checks run on
 * SystemWatcher, a typed `stop` ends the service (main returns, the UI port closes), and
 * `restart` stops and starts it again in the same process while main keeps waiting.
 */
public class CPServiceLifeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CPService service;
    private Thread main;

    @Before
    public void startService() throws Exception {
        System.setProperty("c42.app.commonDataFolder", tmp.getRoot().getPath());
        service = new CPService();
        service.start();
        main = new Thread(service::waitForStop, "test-main");
        main.start();
    }

    @After
    public void stopService() throws Exception {
        CPService.stop();
        if (main != null) {
            main.join(10000);
        }
        System.clearProperty("c42.app.commonDataFolder");
    }

    private boolean uiPortOpen() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", service.getConfig().serviceUI.servicePort.getValue()),
                    2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void backupChecksRunOnSystemWatcher() {
        final List<String> lines = new ArrayList<>();
        final Logger logger = Logger.getLogger(SystemWatcher.class.getName());
        final Handler handler = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        final Level level = logger.getLevel();
        logger.setLevel(Level.CONFIG);
        logger.addHandler(handler);
        try {
            SystemWatcher.log();
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(level);
        }
        final String all = lines.toString();
        for (String check : new String[] { "BackupSchedule", "BackupStatusCheck", "BackupEntityCheck", "RestoreCheck",
                "SystemSleepCheck" }) {
            assertTrue(check + " in " + all, all.contains(check));
        }
        assertTrue(all, all.contains("started=true"));
        // every check gives its delay (ReauthorizeCheck reads the model's licence before any login)
        assertFalse(all, all.contains("delay=-1ms"));
    }

    @Test
    public void typedStopEndsTheService() throws Exception {
        assertTrue(uiPortOpen());
        service.runCommand("stop");
        main.join(10000);
        assertFalse("main returned", main.isAlive());
        assertFalse(uiPortOpen());
    }

    @Test
    public void restartStartsAgainWhileMainWaits() throws Exception {
        final BackupController before = service.getBackupController();
        assertNotNull(before);
        service.restart();
        for (int i = 0; i < 200 && (service.getBackupController() == before || !uiPortOpen()); i++) {
            Thread.sleep(50);
        }
        assertNotSame(before, service.getBackupController());
        assertTrue(uiPortOpen());
        assertTrue("main still waits", main.isAlive());
    }

    /** A restart stops the authorized services with the rest; the next authorization starts them again. */
    @Test
    public void restartStartsTheAuthorizedServicesAgain() throws Exception {
        final com.renrilin.service.IInternalRuntimeProvider runtime =
                (com.renrilin.service.IInternalRuntimeProvider) service.getRuntime();
        service.startAuthorizedServices(); // as an authorization starts them
        assertTrue(runtime.isAuthorizedRuntime());
        service.restart();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("CPService-restart")) {
                t.join(10000);
            }
        }
        service.startAuthorizedServices(); // the next authorization
        assertTrue(runtime.isAuthorizedRuntime());
    }
}
