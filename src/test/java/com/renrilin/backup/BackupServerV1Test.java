/*
 * Tests the destination side of backup with a real service started in a temp folder. Static
 * helpers build the pieces: identity makes a proxy IBackupIdentity; backupController and
 * authorizedBackupController start a service, the latter registered with an AuthorityStandIn
 * through a logged-in desktop client; backUp and store feed a BackupServerV1 the messages a source
 * would send; stopService undoes whichever start ran. The tests read the results back through the
 * server's version query and block archive, its rate stats, a restore job and the UI socket. The
 * static authority and desktop fields link authorizedBackupController to stopService, so only one
 * such service runs at a time.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.cpc.message.CPCSocialNetworkChangedMessage;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.EndToEndTest;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.peer.CPCReceiver;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.handler.rule.DefaultBackupRule;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.io.CompressUtility;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.message.BackupServerMessageReceiver;
import com.renrilin.backup.message.backup.BackupStartedMessage;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.backup.SaveBackupDataMessage;
import com.renrilin.backup.message.backup.SaveBackupFileMessage;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.renrilin.messaging.Session;
import com.renrilin.messaging.direct.DirectMessageSender;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The destination side as the engine joins it: the service's backup controller creates the backup server of a source, the source's
 * messages (through BackupServerMessageReceiver) store blocks in the archive and record the versions in the file and
 * block manifests, and the archive gives them back.
 */
public class BackupServerV1Test {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * SOURCE is the guid of the source computer that every identity, query and restore here uses;
     * T2 is one hour, 3600000 ms, after T1.
     */
    private static final long SOURCE = 41;
    private static final long T1 = 1700000000000L, T2 = T1 + 3600000L;

    /**
     * Used by backUp for each SecureFileVersion's cipher pair; store takes its ciphers as a
     * parameter instead.
     */
    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef".getBytes();
        }
    });

    /** An identity answering the guid, the manifest path and "source and target"; everything else empty. */
    public static IBackupIdentity identity(long guid, String manifestPath) {
        // A proxy method with a primitive return type cannot return null, since unboxing it would
        // throw, so the default branch answers boolean, int and long methods with false or 0 and
        // everything else with null.
        return (IBackupIdentity) Proxy.newProxyInstance(BackupServerV1Test.class.getClassLoader(),
                new Class<?>[] { IBackupIdentity.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getGuid": return guid;
                    case "getManifestPath": return manifestPath;
                    case "isSource": case "isTarget": return true;
                    case "toString": return "identity" + guid;
                    // Hash from the guid, equality by identity: two proxies for the same guid hash
                    // alike yet are not equal.
                    case "hashCode": return (int) guid;
                    case "equals": return p == a[0];
                    default:
                        Class<?> t = m.getReturnType();
                        if (t == boolean.class) return Boolean.FALSE;
                        if (t == int.class) return Integer.valueOf(0);
                        return t == long.class ? (Object) Long.valueOf(0) : null;
                    }
                });
    }

    /**
     * The engine as the service starts it: a service started in a folder of its own under tmp, and its backup
     * controller (stop it with stopService()).
     */
    public static BackupController backupController(TemporaryFolder tmp) throws Exception {
        // The service gets its own folder under tmp, apart from the manifest folder the tests
        // create.
        com.ixlatra.service.ServiceTestFolder.use(tmp.newFolder("service"));
        final CPService service = new CPService();
        service.start();
        // The service keeps running after this returns; the @After stops it through stopService.
        return service.getBackupController();
    }

    private static AuthorityStandIn authority;
    private static ServiceClient desktop;

    /**
     * The engine of a service that registered with the authority stand-in (whose answer is the unpaid licence): the
     * service sets its backup controller up as it does on authorization (stop it with stopService()).
     */
    public static BackupController authorizedBackupController(TemporaryFolder tmp) throws Exception {
        final int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, port, tmp.newFolder("authority"), (n, g, t) -> { });
        authority.start();
        final File conf = new File(com.ixlatra.service.ServiceTestFolder.use(tmp.newFolder("service")), "conf");
        final ServiceConfig config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), CPService.getAppBaseName());
        config.load(CPService.getAppBaseName());
        config.servicePeer.authority.setValue(new AuthorityLocation("127.0.0.1:" + port));
        config.save(false);
        final CPService service = new CPService();
        service.start();
        // once set up, the engine drops the archives of computers the authority's social network does not hold, on the
        // network's next change (the last step of the authorization): the test's entities come after it
        final CountDownLatch authorized = new CountDownLatch(1);
        // Registered before the login so the change it waits for cannot come first and be missed.
        service.getModel().getSocial().addObserver(m -> {
            if (service.getBackupController().isSetUp()) {
                authorized.countDown();
            }
        });
        // the user registers through the desktop's UI connection
        desktop = new ServiceClient("CPD", new EndToEndTest.Desktop(),
                new Location("127.0.0.1", config.serviceUI.servicePort.getValue()));
        desktop.connect(IServiceMessage.class);
        // The login through the UI connection starts the registration; the latch then waits up to
        // 60 seconds for the set-up controller.
        desktop.login("Ann", "Lee", "ann@example.com", "secret1", null, true, null);
        assertTrue(authorized.await(60, TimeUnit.SECONDS));
        return service.getBackupController();
    }

    /** Stops the service backupController(tmp) or authorizedBackupController(tmp) started (and the authority). */
    public static void stopService() {
        // Each field is checked for null and then cleared, so this can follow either start helper,
        // or run twice, without stopping the desktop or the authority again.
        if (desktop != null) {
            desktop.stop();
            desktop = null;
        }
        CPService.stop();
        if (authority != null) {
            authority.stop();
            authority = null;
        }
        System.clearProperty("c42.app.commonDataFolder");
    }

    @After
    public void stop() {
        stopService();
    }

    /**
     * A block that is neither compressed nor encrypted: both type bytes are 0, and the stored
     * checksum equals the content checksum because the stored bytes are the content.
     */
    private static BackupData block(long number, byte[] data) {
        final MD5Value md5 = MD5Digest.generateChecksum(data);
        return new BackupData(number, data.length, 0, md5, (byte) 0, (byte) 0, md5, ByteBuffer.wrap(data));
    }

    /**
     * Sends the block first, then the file version whose VersionData lists that block by number.
     */
    private static void backUp(BackupServerMessageReceiver receiver, String path, long timestamp, long blockNumber,
            byte[] data) {
        receiver.receiveMessage(new SaveBackupDataMessage(block(blockNumber, data)));
        final Version version = new Version(timestamp, timestamp - 10, data.length, MD5Digest.generateChecksum(data),
                FileStat.FILE);
        // Every file's parent id is that of /home/joe, whatever the path.
        final BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/home/joe"), FileStat.FILE,
                path);
        receiver.receiveMessage(new SaveBackupFileMessage(
                new SecureFileVersion(new FileVersion(file, version), CIPHERS.getDefaultCipherPair128()),
                new VersionData(version, (short) 1, -1L, null, new long[] { blockNumber }), null));
    }

    /**
     * Stores the file (one version, of the time) and its folders up to the root in the source's archive as a backup
     * stores them, through BackupServerV1's own messages: the file's block deflated and encrypted with the ciphers
     * (the source's data key), the versions with their paths encrypted.
     */
    public static void store(BackupServerV1 server, BackupCiphers ciphers, String path, long time, byte[] content)
            throws Exception {
        // Deflated first, then the remaining bytes are copied out so that they alone are
        // encrypted.
        final ByteBuffer deflated = CompressUtility.deflate(ByteBuffer.wrap(content));
        final byte[] plain = new byte[deflated.remaining()];
        deflated.get(plain);
        final byte[] stored = ciphers.getCipherPair(BackupCiphers.CipherCode.BLOWFISH_448).encrypt(plain);
        // The type records both steps taken on the stored bytes: compression and the BLOWFISH_448
        // cipher code.
        final byte type = BlockType.setCipherCode(BlockType.setCompress((byte) 0), BackupCiphers.CipherCode.BLOWFISH_448);
        final BackupServerMessageReceiver receiver = new BackupServerMessageReceiver(server);
        receiver.receiveMessage(new BackupStartedMessage());
        // Length and first checksum belong to the original content, the last checksum to the
        // stored, encrypted bytes; block 1 is the number the file's VersionData lists.
        receiver.receiveMessage(new SaveBackupDataMessage(new BackupData(1, content.length, 0,
                MD5Digest.generateChecksum(content), (byte) 0, type, MD5Digest.generateChecksum(stored),
                ByteBuffer.wrap(stored))));
        final java.util.LinkedList<File> files = new java.util.LinkedList<File>(); // the root first
        // Walks up through getParentFile until null; with addFirst, /home/joe/a.txt gives /,
        // /home, /home/joe, /home/joe/a.txt.
        for (File f = new File(path); f != null; f = f.getParentFile()) {
            files.addFirst(f);
        }
        for (File f : files) {
            // Every entry but the file itself is a folder, with empty data and no blocks.
            final boolean folder = !f.getPath().equals(path);
            final byte[] data = folder ? new byte[0] : content;
            final Version version = new Version(time, time - 10, data.length, MD5Digest.generateChecksum(data),
                    folder ? FileStat.DIRECTORY : FileStat.FILE);
            // The root has no parent, so it takes FileId.ROOT_ID as its parent id.
            final BackupFile file = new BackupFile(FileId.getFileId(f.getPath()), f.getParent() == null ? FileId.ROOT_ID
                    : FileId.getFileId(f.getParent()), folder ? FileStat.DIRECTORY : FileStat.FILE, f.getPath());
            receiver.receiveMessage(new SaveBackupFileMessage(new SecureFileVersion(new FileVersion(file, version),
                    ciphers.getDefaultCipherPair128()), new VersionData(version, new DefaultBackupRule().getRuleId(), -1L,
                    null, folder ? new long[0] : new long[] { 1 }), null));
        }
        receiver.receiveMessage(new BackupStoppedMessage(BackupStopCode.NORMAL, time, time));
    }

    @Test
    public void sourceMessagesStoreBlocksAndVersionsThatReadBack() throws Exception {
        final String manifests = tmp.newFolder("manifest").getPath();
        final BackupController bm = backupController(tmp);
        final long self = bm.getSelf().getGuid();
        // The cast takes for granted that the controller builds a BackupServerV1 for this
        // identity; assertNotNull then checks that one was made.
        final BackupServerV1 server = (BackupServerV1) bm.createBackupServer(identity(SOURCE, manifests));
        assertNotNull(server);

        final BackupServerMessageReceiver receiver = new BackupServerMessageReceiver(server);
        receiver.receiveMessage(new BackupStartedMessage());
        backUp(receiver, "/home/joe/a.txt", T1, 1, "first".getBytes());
        // Each version has its own block, 1 and 2, and T2 is later than T1.
        backUp(receiver, "/home/joe/a.txt", T2, 2, "second version".getBytes());
        receiver.receiveMessage(new BackupStoppedMessage(BackupStopCode.NORMAL, T2, T2));

        // the file manifest holds both versions, latest last
        final VersionSet versions = server.getAllVersions(
                new BackupQueryData(SOURCE, self, FileId.getFileId("/home/joe/a.txt"), T2, false));
        assertEquals(2, versions.getVersions().size());
        assertEquals(T2, versions.getVersions().get(1).getTimestamp());
        // the block archive gives the second version's block back byte for byte
        final TargetManifest manifest = server.getManifestMgr().openManifest();
        try {
            // Block 2 is read back as stored; backUp stored it neither compressed nor encrypted,
            // so the bytes equal the text.
            final ByteBuffer stored = manifest.getBlockArchive().getBackupData(2).getDataBuffer();
            final byte[] bytes = new byte[stored.remaining()];
            stored.get(bytes);
            assertArrayEquals("second version".getBytes(), bytes);
        } finally {
            server.getManifestMgr().closeManifest(manifest);
        }
    }

    /** The backup's rates are its session's: the connection under it counts the bytes it carries. */
    @Test
    public void theRatesAreThoseOfTheSessionsConnection() throws Exception {
        final BackupServerV1 server = (BackupServerV1) backupController(tmp).createBackupServer(
                identity(SOURCE, tmp.newFolder("manifest").getPath()));
        final DirectMessageSender connection = new DirectMessageSender();
        server.connectToSession(new Session(1, connection));
        // Sending a block over the session's connection makes it carry bytes; the 100 ms pause
        // gives gatherRate a time span over which to count them.
        connection.sendMessage(new SaveBackupDataMessage(block(1, "a block the session carries".getBytes())));
        Thread.sleep(100);
        server.gatherRate();
        assertTrue(server.getStats().getSendRateInBytesPerSec() > 0);
    }

    /**
     * A restore job whose target is this computer, queued with the service's backup controller (which hands it to
     * the archive's backup server with the account's data key): the archive held here, stored as the backup stores
     * it (deflated, encrypted with that key), is written into the job's restore folder byte for byte, and the
     * service lets the finished job go.
     */
    @Test
    public void localRestoreWritesTheArchivedFileIntoTheRestoreFolder() throws Exception {
        final String manifests = tmp.newFolder("manifest").getPath();
        // the engine as an authorized service sets it up (with its data key: the handler rules, the throttler...)
        final BackupController bm = authorizedBackupController(tmp);
        final BackupServerV1 server = (BackupServerV1) bm.createBackupServer(identity(SOURCE, manifests));
        final byte[] content = "the archived content of a.txt".getBytes();
        final FileId fileId = FileId.getFileId("/home/joe/a.txt");
        // Stored with the controller's ciphers, the key the controller hands the server for a
        // restore, so the restore can decrypt the block.
        store(server, bm.getBackupCiphers(), "/home/joe/a.txt", T1, content); // the account's data key
        final File out = tmp.newFolder("restored");
        // Job id 1, owned by this user, restoring SOURCE's archive with this computer as the
        // target.
        final SecureRestoreJob job = new SecureRestoreJob(1L, bm.getApp().getModel().getSocial().getMyUser().getUserId(),
                SOURCE, bm.getSelf().getGuid());
        job.setRestorePath(out.getPath());
        // One group at T1 that selects the single file.
        job.addSecureRestoreGroup(T1, Collections.singletonList(fileId), Collections.singleton(fileId),
                Collections.emptySet());
        bm.addRestore(job);
        // Started by the same id, 1, the job was given.
        bm.startRestore(1L);
        // Polls up to 200 times 50 ms, 10 seconds in all.
        for (int i = 0; i < 200 && !job.isCompleted(); i++) {
            Thread.sleep(50);
        }
        assertTrue(job.isCompleted());
        // The file lands in the restore folder under its source path without the leading slash:
        // home/joe/a.txt.
        assertArrayEquals(content, Files.readAllBytes(new File(out, "home/joe/a.txt").toPath()));
        // isRestoreJob turns false once the service lets the finished job go; the same 10-second
        // poll.
        for (int i = 0; i < 200 && server.isRestoreJob(); i++) {
            Thread.sleep(50);
        }
        assertFalse(server.isRestoreJob());
    }

    /**
     * The archive of another user's computer held here (the authority's social network, as the service receives it,
     * names the friend, offered space, and the friend's computer): the desktop's browse of it through the UI socket
     * under a wrong data password gets no listing (UIController opens the friend's data key first), while the request
     * sent after it is answered. Nothing in the program stores another user's secure data key with an archive held
     * here, so no password opens it: the right one has no test.
     */
    @Test
    public void aBrowseOfAnotherUsersArchiveUnderAWrongDataPasswordGetsNoListing() throws Exception {
        final BackupController bc = authorizedBackupController(tmp);
        final User friend = new User();
        // An id 1000 above the user's own, so the friend is never the user.
        friend.setUserId(bc.getApp().getModel().getSocial().getMyUser().getUserId() + 1000);
        friend.setOffered(true);
        // The friend's computer has SOURCE as its guid, so its archive is the one stored below.
        final Computer computer = new Computer(SOURCE, new Location("127.0.0.1", 1));
        computer.setUserId(friend.getUserId());
        // The message goes straight to CPCReceiver, as if it came from the authority.
        new CPCReceiver(bc.getApp()).receiveMessage(new CPCSocialNetworkChangedMessage(Collections.singletonList(friend),
                Collections.singletonList(computer), Collections.emptyList(), false));
        // The backup source for SOURCE appears after the change is handled; the test waits up to
        // 10 seconds for it.
        for (int i = 0; i < 200 && bc.getBackupSource(SOURCE) == null; i++) {
            Thread.sleep(50);
        }
        // Stored with this computer's own ciphers, not with a key of the friend's.
        store(bc.getBackupSource(SOURCE), bc.getBackupCiphers(), "/home/joe/a.txt", T1, "a".getBytes());
        final EndToEndTest.Desktop ui = new EndToEndTest.Desktop();
        final ServiceClient client = new ServiceClient("CPD", ui,
                new Location("127.0.0.1", bc.getApp().getConfig().serviceUI.servicePort.getValue()));
        client.connect(IServiceMessage.class);
        try {
            client.getChildrenFileVersions(SOURCE, bc.getSelf().getGuid(), FileId.getFileId("/home/joe"), T1, true, "wrong1");
            // The status request follows the browse; the loop reads everything received until the
            // status answer comes, and fails on any browse result before it, or when 30 seconds
            // pass with nothing received.
            client.getApplicationStatus();
            Message m;
            while (!((m = ui.received.poll(30, TimeUnit.SECONDS)) instanceof StatusResponseMessage)) {
                assertNotNull("no status", m);
                assertFalse(m instanceof GetChildrenFileVersionsResultMessage);
            }
        } finally {
            // Stopped in finally, so the UI connection closes even when an assertion fails.
            client.stop();
        }
    }
}
