package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.renrilin.auth.ILicense;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.ixlatra.service.ui.message.ASecureFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.FileId;
import java.util.ArrayList;
import java.util.List;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.C42PermissionBackup.Backup;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.save.BackupStats;
import com.ixlatra.common.license.CPLicense;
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

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.task.backup.BackupDestination;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.restore.RestoreJobComponent;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.restore.RestoreTreeNode;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.view.LoginPanelTest;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.ProgressBar;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Assume;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * End to end, as the README's commands run it: the authority stand-in, service B in its own process and folder,
 * service A here, each with its own ports on 127.0.0.1; A registers through its UI socket as the desktop does, B's
 * desktop logs in to the same account, A sees B as an available destination, and A's desktop selects a folder of
 * files (in subfolders) with B as its destination. The licence check stays: the stand-in answers the unpaid licence;
 * the paid runs begin behind it, each service a PaidService (the test's own call hands it the paid account's licence
 * after each authorization), and go on through the services' own classes.
 */
public class EndToEndTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AuthorityStandIn authority;
    private Process b;
    private ServiceClient clientA, clientB;

    /** A desktop's receiver: every message its service sends. */
    public static class Desktop implements IClientReceiver {
        public final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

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
        if (display != null) {
            AppModel.getInstance().getLicenseModel().setLoggedIn(false);
            AppModel.getInstance().getRestoreJobQueueModel().setJobs(new ArrayList<>(), null);
            services.stop();
            display.dispose();
            Text.setInstance(null);
        }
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
        com.renrilin.utils.Time.setAssumedTime(null);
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

    public static void waitFor(Callable<Boolean> condition) throws Exception {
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

    /**
     * A service as a paid account's computer has it: every authorization the authority gives (the stand-in's unpaid
     * licence) is followed by the test's own call handing the licence the authority sends a paid account, holding just
     * what the code checks for the backup, the destination and the restore. Its main starts it as CPService's does.
     */
    public static class PaidService extends CPService {

        @Override
        public void authorize(int userId, com.renrilin.auth.ILicense license, DataKey loginKey, DataKey dataKey,
                SecureDataKey secureDataKey, String password, boolean connect, Long authDate, Long newGuid) {
            super.authorize(userId, license, loginKey, dataKey, secureDataKey, password, connect, authDate, newGuid);
            changeLicense(new CPLicense(Backup.BACKUP, Backup.TARGET, Backup.RESTORE), null, false);
        }

        public static void main(String[] args) {
            final PaidService service = new PaidService();
            Runtime.getRuntime().addShutdownHook(new Thread(CPService::stop));
            service.start();
            service.waitForStop();
        }
    }

    private CPService a;
    private long guidB;
    private File folderA, folderB, source;
    private final Desktop desktopA = new Desktop(), desktopB = new Desktop();

    /**
     * The stand-in; B in its own process, folder and ports (the README's start command); A here; A registers through
     * its UI socket as the desktop does, B's desktop logs in to the same account, and A sees B as an available
     * destination. Paid: both are PaidServices.
     */
    private void start(boolean paid) throws Exception {
        final int authorityPort = freePort();
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, authorityPort, tmp.newFolder("authority"), (n, g, t) -> { });
        authority.start();

        folderB = tmp.newFolder("B");
        final int uiB = writeConfig(folderB, authorityPort);
        final ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dc42.app.commonDataFolder=" + folderB,
                "-Dcore.log.path=" + new File(folderB, "log"), (paid ? PaidService.class : CPService.class).getName());
        pb.environment().put("C42_CONSOLE_LOGGING_ENABLED", "true");
        pb.directory(folderB);
        pb.redirectErrorStream(true).redirectOutput(new File(folderB, "out.txt"));
        b = pb.start();

        folderA = tmp.newFolder("A");
        final int uiA = writeConfig(folderA, authorityPort);
        System.setProperty("c42.app.commonDataFolder", folderA.getPath());
        a = paid ? new PaidService() : new CPService();
        a.start();

        clientA = connect(desktopA, uiA);
        clientA.login("Ann", "Lee", "ann@example.com", "secret1", null, true, null);
        final LoginResponseMessage loginA = desktopA.next(LoginResponseMessage.class);
        assertTrue(String.valueOf(loginA.getErrors()), loginA.isSuccess());
        waitFor(() -> a.getModel().isAuthorized());

        final File outB = new File(folderB, "out.txt");
        waitFor(() -> new String(Files.readAllBytes(outB.toPath()), StandardCharsets.UTF_8).contains("CPService started"));
        clientB = connect(desktopB, uiB);
        clientB.login(null, null, "ann@example.com", a.getModel().getPassword(), null, false, null);
        final LoginResponseMessage loginB = desktopB.next(LoginResponseMessage.class);
        assertTrue(String.valueOf(loginB.getErrors()), loginB.isSuccess());

        waitFor(() -> {
            for (Computer c : a.getModel().getSocial().getComputers()) {
                if (!c.isSelf() && !c.isCpc()) {
                    guidB = c.getGuid();
                    return c.isAvailableTarget();
                }
            }
            return false;
        });

    }

    /** A's desktop selects a folder of files in subfolders and starts backing up to B ("Start backup" on the backup panel). */
    private void select() throws Exception {
        source = tmp.newFolder("files");
        write(new File(source, "a.txt"), "first version of a");
        write(new File(source, "sub/b.bin"), "b".repeat(200000));
        write(new File(source, "sub/deeper/c.txt"), "c, to be deleted");
        clientA.getConfig();
        final ServiceConfig config = new ServiceConfig();
        config.fromXml(desktopA.next(GetConfigResponseMessage.class).getConfigXml());
        final BackupSetConfig set = config.serviceBackup.backup.backupSets.values().get(0);
        set.backupPaths.pathSet.getValue().addPath(new Path(source.getPath(), true));
        set.backupPaths.setLastModifiedToNow();
        clientA.updateConfig(config, null);
        final Computer destination = (Computer) a.getModel().getSocial().getComputer(guidB).clone();
        destination.setTarget(true); // the backup panel's "start using"
        clientA.saveDestination(guidB, destination, null, null, false, null);
        assertTrue(desktopA.next(UpdateConfigResponseMessage.class).isSuccess());
        final String saved = new String(Files.readAllBytes(new File(folderA, "conf/service.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains(source.getPath()));
    }

    /** A's backup client for B, once A's engine has one. */
    private BackupClientV1 targetB() throws Exception {
        final BackupClientV1[] target = new BackupClientV1[1];
        waitFor(() -> {
            for (BackupClientV1 t : a.getBackupController().getBackupClientsV1()) {
                if (t.getRemoteId() == guidB) {
                    target[0] = t;
                }
            }
            return target[0] != null;
        });
        return target[0];
    }

    /** A's backup stats for B, as A's desktop asks for them, once a backup completed after the time given. */
    private BackupStats backupComplete(long after) throws Exception {
        final BackupStats[] stats = new BackupStats[1];
        waitFor(() -> {
            if (after > 0) {
                clientA.sendCommand("select"); // the selector looks again now, not in its quarter of an hour
            }
            clientA.getBackupStats(guidB);
            stats[0] = desktopA.next(BackupStatsMessage.class).getBackupStats();
            return stats[0].getLastCompletedBackupTimestamp() > after && !stats[0].isBackingUp();
        });
        return stats[0];
    }

    /** The file versions of an answer, decrypted with the backup's data key as the desktop does. */
    private List<FileVersion> decrypt(ASecureFileVersionsResultMessage answer) throws Exception {
        final List<FileVersion> versions = new ArrayList<FileVersion>();
        for (SecureFileVersion version : answer.getFileVersionSet().getFileVersions()) {
            versions.add(version.toFileVersion(a.getBackupController().getBackupCiphers()));
        }
        return versions;
    }

    private static FileVersion named(List<FileVersion> versions, String name) {
        for (FileVersion version : versions) {
            if (new File(version.getSourcePath()).getName().equals(name)) {
                return version;
            }
        }
        throw new AssertionError("no " + name + " in " + versions);
    }

    /** A restore job from A's desktop: the paths as of the time, into the folder, the rule for an existing file. */
    private void restore(long timestamp, File into, boolean overwrite, FileVersion... versions) throws Exception {
        final RestoreJob job = new RestoreJob(a.getMyUser().getUserId(), a.getGuid(), guidB);
        final PathSet paths = new PathSet();
        for (FileVersion version : versions) {
            paths.addPath(version.getRestorePath());
        }
        job.addRestoreGroup(paths, timestamp);
        job.setRestorePath(into.getPath());
        job.setOverwrite(overwrite);
        clientA.addRestore(job, null);
    }

    private static void waitForContent(File file, String content) throws Exception {
        waitFor(() -> file.isFile() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).equals(content));
    }

    @Test(timeout = 120000)
    public void backUpToTheOtherServiceAndRestore() throws Exception {
        start(true);
        select();
        final BackupStats first = backupComplete(0);
        assertTrue(new File(folderB, "manifest/" + a.getGuid() + "/cpfmf").isFile()); // B keeps A's archive

        // a file changed, another deleted: the next backup (after a scan) keeps them as new versions
        Files.write(new File(source, "a.txt").toPath(), "second version of a".getBytes(StandardCharsets.UTF_8));
        Files.delete(new File(source, "sub/deeper/c.txt").toPath());
        // without the real-time permission the next backup is a day on: A's clock is set past it (the time command)
        clientA.sendCommand("time " + new java.text.SimpleDateFormat("MM/dd/yy HH:mm").format(new java.util.Date(
                System.currentTimeMillis() + 86400000L + 120000L)));
        clientA.sendCommand("backup.scan true");
        backupComplete(first.getLastCompletedBackupTimestamp());

        // A browses the archive on B: the folder's file versions, all versions of a.txt, a search
        clientA.getChildrenFileVersions(a.getGuid(), guidB, FileId.getFileId(source), 0, true, null, 100);
        final List<FileVersion> children = decrypt(desktopA.next(GetChildrenFileVersionsResultMessage.class));
        assertEquals(2, children.size());
        final FileVersion aTxt = named(children, "a.txt"), sub = named(children, "sub");
        clientA.getAllVersions(a.getGuid(), guidB, aTxt.getFileId());
        final List<Version> history = desktopA.next(GetAllVersionsResultMessage.class).getVersionSet().getVersions();
        assertEquals(String.valueOf(history), 2, history.size());
        clientA.searchFileVersions(a.getGuid(), guidB, "(?i).*C.TXT.*", 0, true, null, 100,
                a.getBackupController().getBackupCiphers().getDataKey().getRawKey());
        final List<FileVersion> found = new ArrayList<FileVersion>();
        SearchFileVersionsResultMessage batch;
        do {
            batch = desktopA.next(SearchFileVersionsResultMessage.class);
            found.addAll(decrypt(batch));
        } while (!batch.isDone());
        named(found, "c.txt"); // deleted, found with its last version

        // restores into another folder: the files as they are now, and a.txt as it was before
        final File now = tmp.newFolder("now"), before = tmp.newFolder("before");
        restore(0, now, true, aTxt, sub);
        final long firstVersion = Math.min(history.get(0).getTimestamp(), history.get(1).getTimestamp());
        restore(firstVersion, before, true, aTxt);
        final File restoredA = new File(now, "a.txt");
        waitForContent(restoredA, "second version of a");
        waitForContent(new File(now, "sub/b.bin"), "b".repeat(200000));
        waitForContent(new File(before, "a.txt"), "first version of a");
        assertFalse(new File(now, "sub/deeper/c.txt").exists());
        // onto a file that exists, not overwriting it: the restored file takes its place, the existing one is kept aside
        restore(firstVersion, now, false, aTxt);
        waitForContent(new File(now, "original1.a.txt"), "second version of a");
        waitForContent(restoredA, "first version of a");
    }

    /**
     * B's archive of A out of its allotment (B's backup.outOfSpace command: the engine's own floor for an allotment is
     * 1 GB): A's backup to B stops, out of space, with that reason.
     */
    @Test(timeout = 120000)
    public void aDestinationOutOfItsAllotmentStopsTheBackup() throws Exception {
        start(true);
        select();
        backupComplete(0);
        clientB.sendCommand("backup.outOfSpace " + a.getGuid() + " " + guidB + " ALLOTTED_CAPACITY_REACHED");
        waitFor(() -> {
            clientA.getBackupStats(guidB);
            final BackupStats stats = desktopA.next(BackupStatsMessage.class).getBackupStats();
            return stats.isOutOfSpace() && !stats.isBackingUp()
                    && stats.getOutOfSpace().getReason() == OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED;
        });
    }

    /**
     * Without the test's call the same run stops at the licence check: A's desktop is told the unpaid licence (no
     * backup permission), and B, whose licence carries no destination permission, takes no archive of A.
     */
    @Test(timeout = 120000)
    public void withoutThePaidLicenceTheBackupStopsAtTheLicenceCheck() throws Exception {
        start(false);
        select();
        final BackupClientV1 target = targetB();
        assertFalse(a.getModel().getLicense().isAuthorized(Backup.BACKUP)); // A's engine scans nothing
        clientB.getApplicationStatus();
        final ILicense licenceB = desktopB.next(StatusResponseMessage.class).getLicenseMessage().getLicense();
        assertFalse(licenceB.isAuthorized(Backup.TARGET)); // B takes A as no source
        clientA.getBackupStats(guidB);
        final BackupStats stats = desktopA.next(BackupStatsMessage.class).getBackupStats();
        assertEquals(String.valueOf(stats), 0, stats.getNumFilesBackedUp());
        assertFalse(target.isAuthorized());
    }

    private Display display;
    private Services services;

    /** Runs A's desktop's display till done. */
    private void waitForDesktop(BooleanSupplier done) {
        waitForDesktop(done, 60000);
    }

    private void waitForDesktop(BooleanSupplier done, long millis) {
        final long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (!display.readAndDispatch()) {
                display.timerExec(100, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * A's desktop started on A once its backup to B is done (its main window and controller): the backup panel shows B
     * as the destination in use, its stats the backup completed, B's row's button pausing the backup to B and resuming
     * it (the button follows the service's answer), the Destinations tab B's last backup done (so long ago);
     * the restore panel, on A's backup at B, opens it with the data key the service gives, its tree shows the backup's
     * folders from / down (single folders opened) to a.txt, and a.txt checked there comes back to its place by the
     * Restore button's job, its row at 100%. Needs a display.
     */
    @Test
    public void asDesktopShowsTheBackupToBAndRestoresFromIt() throws Exception {
        Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
        start(true);
        select();
        backupComplete(0); // A's desktop starts on a backup done
        clientA.stop(); // A's desktop takes its place
        clientA = null;
        Text.setInstance(CPText.getTextInstance());
        final Properties args = new Properties();
        args.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
        new DesktopProperties(args);
        display = new Display();
        AppModel.getInstance().getRestoreJobQueueModel().setJobs(new ArrayList<>(), null); // none of an earlier desktop's
        final MainWindow window = new MainWindow(display);
        services = new Services("127.0.0.1", a.getConfig().serviceUI.servicePort.getValue());
        services.connect();
        waitForDesktop(() -> { // the desktop forwards its log to the service, which logs it: in one JVM, again and again
            for (java.util.logging.Handler h : java.util.logging.Logger.getLogger("").getHandlers()) {
                if (h.getClass().getSimpleName().equals("ClientLogHandler")) {
                    java.util.logging.Logger.getLogger("").removeHandler(h);
                    return true;
                }
            }
            return false;
        });
        final MainWindowController controller = new MainWindowController(window, AppModel.getInstance(), services);
        services.getApplicationStatus();
        waitForDesktop(() -> window.getCurrentPanel() instanceof BackupPanel && !AppModel.getInstance().getUsers().getMyUser().isEmpty());
        final BackupStatsModel statsB = AppModel.getInstance().getBackupStats().getTargetBackupStats(guidB);
        waitForDesktop(() -> {
            final BackupStats stats = statsB.getStats();
            return stats != null && stats.getLastCompletedBackupTimestamp() > 0 && stats.getNumFilesBackedUp() > 0;
        });
        BackupDestination row = null;
        for (BackupDestination d : window.getBackupPanel().getDestinations().getDestinations()) {
            row = d.getComputer().getGuid() == guidB ? d : row;
        }
        final Button pause = (Button) row.getChildren()[1];
        assertEquals(CPText.getString("BackupDestination.pause"), pause.getText()); // in use
        final BackupStats statsOnA = targetB().getStats();
        for (String then : new String[] { "resume", "pause" }) { // the row pauses the backup to B, then resumes it
            pause.notifyListeners(SWT.Selection, new Event());
            waitForDesktop(() -> pause.getText().equals(CPText.getString("BackupDestination." + then)), 5000); // the answer
            assertEquals(then.equals("resume"), statsOnA.isPaused());
        }
        for (org.eclipse.swt.widgets.Control task : window.getTaskList().getChildren()) { // Destinations: B's last backup
            if (((Button) task).getText().equals(CPText.getString("button_task_destinations"))) {
                task.notifyListeners(SWT.Selection, new Event());
            }
        }
        waitForDesktop(() -> window.getCurrentPanel() instanceof com.ixlatra.desktop.task.destinations.DestinationsPanel);
        ((com.ixlatra.desktop.task.destinations.DestinationsPanel) window.getCurrentPanel())
                .getTab(com.ixlatra.desktop.task.destinations.DestinationsPanel.Tab.COMPUTER).selectComputer(guidB);
        final String ago = CPText.getString("Destinations.BackupPortlet.ago", "");
        waitForDesktop(() -> LoginPanelTest.find(window.getCurrentPanel(), org.eclipse.swt.widgets.Text.class).stream()
                .anyMatch(t -> t.getText().endsWith(ago) && t.getText().length() > ago.length()));

        final File aTxt = new File(source, "a.txt");
        Files.write(aTxt.toPath(), "changed after the backup".getBytes(StandardCharsets.UTF_8));
        final RestorePanel panel = window.getRestorePanel();
        waitForDesktop(() -> { // as the desktop starts, the restore panel (not shown) opens the backup from / down
            RestoreTreeNode node = panel.getTree().getRootNode();
            while (node.getChildren().size() == 1) {
                node = node.getChildren().get(0);
            }
            return node.getChildren().size() > 1;
        });
        controller.handleEvent(new RestorePanel.Event.ShowPanelEvent(window)); // the Restore task: A's backups
        final Tree tree = LoginPanelTest.find(panel, Tree.class).get(0);
        final TreeItem[] leaf = new TreeItem[1];
        waitForDesktop(() -> { // the backup's folders from / down, opened one by one to the folder backed up
            String path = "";
            TreeItem[] items = tree.getItems();
            for (; items.length == 1 && items[0].getExpanded(); items = items[0].getItems()) {
                path = new File(path, items[0].getText()).getPath();
            }
            for (TreeItem item : path.equals(source.getPath()) ? items : new TreeItem[0]) {
                leaf[0] = "a.txt".equals(item.getText()) ? item : leaf[0];
            }
            return leaf[0] != null;
        });
        leaf[0].setChecked(true);
        final Event check = new Event();
        check.item = leaf[0];
        check.detail = SWT.CHECK;
        tree.notifyListeners(SWT.Selection, check);
        Button restore = null;
        for (Button b : LoginPanelTest.find(panel, Button.class)) {
            restore = b.getText().equals(CPText.getString("button.restore")) ? b : restore;
        }
        final Button restoreButton = restore;
        waitForDesktop(restoreButton::isEnabled); // the size came
        restoreButton.notifyListeners(SWT.Selection, new Event());
        waitForDesktop(() -> {
            final List<RestoreJobComponent> rows = LoginPanelTest.find(panel, RestoreJobComponent.class);
            return rows.size() == 1 && LoginPanelTest.find(rows.get(0), ProgressBar.class).get(0).getPercentComplete() == 100;
        });
        assertEquals("first version of a", new String(Files.readAllBytes(aTxt.toPath()), StandardCharsets.UTF_8));
        window.getShell().close();
    }
}
