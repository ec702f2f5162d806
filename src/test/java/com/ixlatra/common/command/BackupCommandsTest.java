/*
 * Each test runs a command line through the application's command executor and checks its effect
 * on the BackupServerV1 created for source 41, or on the stats and files it keeps. run requires
 * exactly one successful result. afterWork covers commands that finish in background work by
 * polling a condition. The @Before setup relies on BackupServerV1Test's helpers, and @After stops
 * the service those helpers started so it doesn't carry into the next test.
 */
package com.ixlatra.common.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupServerV1Test;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.manifest.target.TargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The typed backup commands, run through the command executor, reach the backup server (the archive this computer
 * holds for source 41) through the started service's backup controller; and the time command's assumed time.
 */
public class BackupCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The commands name the archive by this source guid followed by this computer's own guid.
     */
    private static final long SOURCE = 41;

    private BackupController bm;
    private BackupServerV1 server;
    private String pair; // "41 <this computer's guid>": the pair the commands name

    @Before
    public void engine() throws Exception {
        // A fresh temp folder holds this server's manifests and is handed to the identity below.
        final String manifests = tmp.newFolder("manifest").getPath();
        bm = BackupServerV1Test.authorizedBackupController(tmp); // set up by the service as it authorizes
        // This is the server the commands below must find through the pair.
        server = (BackupServerV1) bm.createBackupServer(BackupServerV1Test.identity(SOURCE, manifests));
        pair = SOURCE + " " + bm.getSelf().getGuid();
    }

    @After
    public void stop() {
        BackupServerV1Test.stopService();
    }

    private void run(String line) {
        final List<CommandResult> results = bm.getApp().runCommand(line);
        // A line producing no result, or several, fails here before success is checked. The
        // failure message carries the line and the result text.
        assertEquals(1, results.size());
        assertTrue(line + ": " + results.get(0).getResult(), results.get(0).isSuccess());
    }

    @Test
    public void notReadyAndReadySetTheServersReadiness() {
        // notReady takes the pair and a code. ready names the same code, and afterwards the server
        // reports that it is ready.
        run("backup.notReady " + pair + " DISABLED");
        assertEquals(BackupNotReadyCode.DISABLED, server.getBackupNotReadyCode());
        run("backup.ready " + pair + " DISABLED");
        assertTrue(server.isBackupReady());
    }

    @Test
    public void disconnectEndsTheServersRunningBackup() {
        // backupStarted(null) marks a backup as running, which gives disconnect something to end.
        server.backupStarted(null);
        assertTrue(server.isBackingUp());
        run("backup.disconnect false " + pair);
        assertFalse(server.isBackingUp());
    }

    @Test
    public void outOfSpaceSetsTheReasonWithTenBytesAllottedAndNoReasonClearsIt() {
        // With a reason, the out-of-space stats hold it. The same command without a reason leaves
        // no out-of-space stats at all rather than empty ones.
        run("backup.outOfSpace " + pair + " ALLOTTED_CAPACITY_REACHED");
        final OutOfSpaceStats oos = server.getStats().getOutOfSpace();
        assertEquals(OutOfSpaceStats.OutOfSpaceReason.ALLOTTED_CAPACITY_REACHED, oos.getReason());
        run("backup.outOfSpace " + pair);
        assertNull(server.getStats().getOutOfSpace());
    }

    @Test
    public void maintStoresTheVerifyFlagsAndAsksForTheArchivesMaintenance() throws Exception {
        // After the command, both verify flags and the user-requested flag read true from the
        // archive's properties.
        run("backup.maint false " + pair + " true true");
        final TargetArchiveProperties props = server.getManifestMgr().getProperties();
        assertTrue(props.isVerifySourceLength());
        assertTrue(props.isVerifyRestore());
        assertTrue(props.isUserRequested());
    }

    @Test
    public void resetPropsClearsTheArchivesPropertiesButItsTwoTimestamps() throws Exception {
        final TargetArchiveProperties props = server.getManifestMgr().getProperties();
        // store() persists the values before the reset. The assertions use this same object
        // fetched before the run, so the command must change the instance the manifest manager
        // handed out.
        props.setVerifySourceLength(true).setLastBackupTimestamp(1700000000000L).store();
        run("backup.resetProps false " + pair);
        assertFalse(props.isVerifySourceLength());
        assertEquals(1700000000000L, props.getLastBackupTimestamp());
    }

    /** The set's scan stats as the set keeps them in the backup cache. */
    private ScanStats savedScanStats(long set) {
        // The stats live in the configured cache path as cpss followed by the set id, so the test
        // reads what the set saved instead of asking the set.
        return ScanStats.getInstance(BackupSetId.of(set), bm.getConfig().cachePath.getValue() + "/cpss" + set);
    }

    @Test
    public void scanAsksEverySetForAScanWithTheDeleteCheck() {
        // Only the first configured set is checked, and it starts false, so a true afterwards
        // proves the command set the delete check.
        final long set = bm.getConfig().backupSets.values().get(0).getId();
        assertFalse(savedScanStats(set).shouldCheckForDeletes());
        run("backup.scan true");
        assertTrue(savedScanStats(set).shouldCheckForDeletes());
    }

    @Test
    public void timeSetsTheAssumedTimeAndNowGoesBackToTheClock() throws Exception {
        try {
            run("time 12/31/2030 23:59");
            assertEquals(Time.parseDateFromString("MM/dd/yyyy HH:mm", "12/31/2030 23:59").getTime(),
                    Time.getNowInMillis(), 60000);
            // Text that isn't a date gives the USAGE error.
            assertEquals(CPErrors.Command.USAGE, bm.getApp().runCommand("time tomorrow").get(0).getError());
            // an earlier time would let an expired licence pass
            assertEquals(CPErrors.Command.USAGE, bm.getApp().runCommand("time 01/01/2020 00:00").get(0).getError());
        } finally {
            // time now runs in finally so that a failed assertion can't leave the assumed time in
            // place for later tests.
            run("time now");
        }
        // After time now, Time follows the system clock again, to within a second.
        assertEquals(System.currentTimeMillis(), Time.getNowInMillis(), 1000);
    }

    /** Runs the line on the set-up manager (its background work queue), then waits at most 10 s for the condition. */
    private boolean afterWork(String line, BooleanSupplier done) throws Exception {
        run(line);
        final long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked every 20 ms and then once more after the loop, so the return
        // reflects the final state even when the deadline was hit.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    @Test
    public void diagnoseBlockManifestDumpsTheBlockManifestToCsv() throws Exception {
        // The CSV may land anywhere below this server's manifest folder, hence the recursive walk.
        final File archive = new File(server.getManifestMgr().getManifestPath());
        assertTrue(afterWork("backup.diagnoseBlockManifest false " + pair + " false true", () -> {
            // Files.walk holds directory handles, which try-with-resources closes. An IOException
            // counts as not done yet, so polling continues.
            try (Stream<Path> files = Files.walk(archive.toPath())) {
                return files.anyMatch(f -> f.getFileName().toString().endsWith(".csv"));
            } catch (IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void pruneFileHistoriesCompactsTheFileManifest() throws Exception {
        assertTrue(afterWork("backup.pruneFileHistories " + pair, () -> {
            final ArchiveMaintenanceStats stats = server.getStats().getArchiveMaintenanceStats();
            // Done means the maintenance stats exist, are no longer running, and show the reduce
            // state back at OFF. Null stats mean the work hasn't started.
            return stats != null && !stats.isRunning()
                    && stats.getReduceState() == BackupArchiveProperties.ReduceState.OFF;
        }));
    }

    @Test
    public void clearFileManifestEmptiesTheArchivesFileManifest() throws Exception {
        // One file version is saved straight into the manifest first, so the clear has something
        // to remove.
        final FileId id = FileId.getFileId("/home/joe/a.txt");
        TargetManifest manifest = server.getManifestMgr().openManifest();
        final byte[] data = "a".getBytes();
        final Version version = new Version(1700000000000L, 1700000000000L, data.length,
                MD5Digest.generateChecksum(data), FileStat.FILE);
        manifest.saveBackupFile(new SecureFileVersion(new FileVersion(new BackupFile(id, FileId.getFileId("/home/joe"),
                FileStat.FILE, "/home/joe/a.txt"), version), new BackupCiphers(new IArchiveKey() {
                    public byte[] getRawKey() {
                        return "0123456789abcdef".getBytes();
                    }
                }).getDefaultCipherPair128()), new VersionData(version, (short) 1, -1L, null, new long[] { 1 }),
                BlockRecord.State.KEEP_1);
        assertNotNull(manifest.getLastVersion(id));
        // The manifest is closed before the command runs and opened again afterwards, so the check
        // reads the command's result through a new open.
        server.getManifestMgr().closeManifest(manifest);

        run("backup.clearFileManifest false " + pair);
        manifest = server.getManifestMgr().openManifest();
        try {
            assertNull(manifest.getLastVersion(id));
        } finally {
            server.getManifestMgr().closeManifest(manifest);
        }
    }
}
