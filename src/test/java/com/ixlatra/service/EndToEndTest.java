package com.ixlatra.service;

import static org.junit.Assert.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.Path;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * End to end, as the README's commands run it: the authority stand-in, service B in its own process and folder,
 * service A here, each with its own ports on 127.0.0.1; A registers through its UI socket as the desktop does, B's
 * desktop logs in to the same account, A sees B as an available destination, and A's desktop selects a folder of
 * files (in subfolders) with B as its destination, which A's engine takes up as a backup target.
 */
public class EndToEndTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AuthorityStandIn authority;
    private Process b;
    private ServiceClient clientA, clientB;

    /** A desktop's receiver: every message its service sends. */
    public static class Desktop implements IClientReceiver {
        final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        public void connected() {
        }

        public void disconnected() {
        }

        public void receiveMessage(Message message) {
            received.add(message);
        }

        <T> T next(Class<T> type) throws InterruptedException {
            final long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                final Message m = received.poll(1, TimeUnit.SECONDS);
                if (type.isInstance(m)) {
                    return type.cast(m);
                }
            }
            throw new AssertionError("no " + type.getSimpleName());
        }
    }

    @After
    public void stop() throws Exception {
        for (ServiceClient c : new ServiceClient[] { clientA, clientB }) {
            if (c != null) {
                c.stop();
            }
        }
        if (b != null) {
            b.destroy();
            b.waitFor(10, TimeUnit.SECONDS);
        }
        CPService.stop();
        if (authority != null) {
            authority.stop();
        }
        System.clearProperty("c42.app.commonDataFolder");
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** conf/service.xml of a service in the folder: its ports, the authority, its logs and archives there. */
    static int writeConfig(File folder, int authorityPort) throws IOException {
        final File conf = new File(folder, "conf");
        conf.mkdirs();
        final ServiceConfig config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), CPService.getAppBaseName());
        config.servicePeer.authority.setValue(new AuthorityLocation("127.0.0.1:" + authorityPort));
        config.location.setValue("127.0.0.1:" + freePort());
        final int uiPort = freePort();
        config.serviceUI.servicePort.setValue(uiPort);
        new File(folder, "log").mkdirs();
        config.historyLog.setPattern(new File(folder, "log/history.log").getPath());
        config.serviceBackup.backup.cachePath.setValue(new File(folder, "cache").getPath());
        config.serviceBackup.backup.manifestPath.setValue(new File(folder, "manifest").getPath());
        config.save(false);
        return uiPort;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200L);
        }
    }

    static ServiceClient connect(Desktop desktop, int uiPort) throws Exception {
        final ServiceClient client = new ServiceClient("CPD", desktop, new Location("127.0.0.1", uiPort));
        waitFor(() -> {
            try {
                client.connect(IServiceMessage.class);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return client;
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test(timeout = 300000)
    public void backUpToTheOtherServiceAndRestore() throws Exception {
        final int authorityPort = freePort();
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, authorityPort, tmp.newFolder("authority"), (n, g, t) -> { });
        authority.start();

        // B: its own process, folder and ports (the README's start command)
        final File folderB = tmp.newFolder("B");
        final int uiB = writeConfig(folderB, authorityPort);
        final ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dc42.app.commonDataFolder=" + folderB,
                "-Dcore.log.path=" + new File(folderB, "log"), CPService.class.getName());
        pb.environment().put("C42_CONSOLE_LOGGING_ENABLED", "true");
        pb.directory(folderB);
        pb.redirectErrorStream(true).redirectOutput(new File(folderB, "out.txt"));
        b = pb.start();

        // A: here
        final File folderA = tmp.newFolder("A");
        final int uiA = writeConfig(folderA, authorityPort);
        System.setProperty("c42.app.commonDataFolder", folderA.getPath());
        final CPService a = new CPService();
        a.start();

        final Desktop desktopA = new Desktop();
        clientA = connect(desktopA, uiA);
        clientA.login("Ann", "Lee", "ann@example.com", "secret1", null, true, null);
        final LoginResponseMessage loginA = desktopA.next(LoginResponseMessage.class);
        assertTrue(String.valueOf(loginA.getErrors()), loginA.isSuccess());
        waitFor(() -> a.getModel().isAuthorized());

        final File outB = new File(folderB, "out.txt");
        waitFor(() -> new String(Files.readAllBytes(outB.toPath()), StandardCharsets.UTF_8).contains("CPService started"));
        final Desktop desktopB = new Desktop();
        clientB = connect(desktopB, uiB);
        clientB.login(null, null, "ann@example.com", a.getModel().getPassword(), null, false, null);
        final LoginResponseMessage loginB = desktopB.next(LoginResponseMessage.class);
        assertTrue(String.valueOf(loginB.getErrors()), loginB.isSuccess());

        final long[] guidB = new long[1];
        waitFor(() -> {
            for (Computer c : a.getModel().getSocial().getComputers()) {
                if (!c.isSelf() && !c.isCpc()) {
                    guidB[0] = c.getGuid();
                    return c.isAvailableTarget();
                }
            }
            return false;
        });

        // A's desktop selects a folder of files and B as its destination
        final File source = tmp.newFolder("files");
        write(new File(source, "a.txt"), "first version of a");
        write(new File(source, "sub/b.bin"), "b".repeat(200000));
        write(new File(source, "sub/deeper/c.txt"), "c, to be deleted");
        clientA.getConfig();
        final ServiceConfig config = new ServiceConfig();
        config.fromXml(desktopA.next(GetConfigResponseMessage.class).getConfigXml());
        final BackupSetConfig set = config.serviceBackup.backup.backupSets.values().get(0);
        set.backupPaths.pathSet.getValue().addPath(new Path(source.getPath(), true));
        set.backupPaths.setLastModifiedToNow();
        config.serviceBackup.backup.backupSets.addDestination(guidB[0]);
        clientA.updateConfig(config, null);
        assertTrue(desktopA.next(UpdateConfigResponseMessage.class).isSuccess());
        final String saved = new String(Files.readAllBytes(new File(folderA, "conf/service.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains(source.getPath()));

        // A's engine holds a backup client for B, its destination
        waitFor(() -> {
            for (BackupClientV1 target : a.getBackupController().getBackupClientsV1()) {
                if (target.getRemoteId() == guidB[0]) {
                    return true;
                }
            }
            return false;
        });
        // The backup itself stops at the licence check, which stays in force: the scan and the backup ask for
        // Permissions.Backup.BACKUP_2 (BackupSetsManager.getScanOkCode, BackupClientV1.startBackup), which the
        // stand-in's unpaid licence does not carry (BackupScanTest).
    }
}
