/*
 * Builds a small archive in a temporary folder through TargetManifestManager, saves three file
 * versions with their blocks, then queries it as a browsing client would. backUp stores a block
 * first, then the file version that names that block, encrypted with the default 128-bit cipher
 * pair. paths decrypts a result set back into path to timestamp. Folder views and searches are
 * asked at T2 - 1 and at T2 to show that a version becomes visible from its own timestamp onward.
 * The manifest is always closed and the manager released in finally.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The archive is browsed as a client browses it: a folder's files as they were at a time, a file's versions
 * (history), and a search of the backed-up paths.
 */
public class ArchiveBrowseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long T1 = 1700000000000L;
    /**
     * T2 is one hour (3600000 ms) after T1.
     */
    private static final long T2 = T1 + 3600000L;
    private static final String DIR = "/home/joe";

    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef".getBytes();
        }
    });

    private static void backUp(TargetManifest manifest, String path, long timestamp, long blockNumber) throws Exception {
        // The content is the path plus the timestamp, so each version gets distinct bytes and a
        // distinct MD5.
        final byte[] data = (path + timestamp).getBytes();
        final MD5Value md5 = MD5Digest.generateChecksum(data);
        // The block is saved before the file version that refers to it by blockNumber.
        manifest.saveBackupData(new BackupData(blockNumber, data.length, 0, md5, (byte) 0, (byte) 0, md5, ByteBuffer.wrap(data)));
        final Version version = new Version(timestamp, timestamp - 10, data.length, md5, FileStat.FILE);
        final BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId(DIR), FileStat.FILE, path);
        // The version data lists only the block saved above, and every version here is stored with
        // state KEEP_1.
        manifest.saveBackupFile(new SecureFileVersion(new FileVersion(file, version), CIPHERS.getDefaultCipherPair128()),
                new VersionData(version, (short) 1, -1L, null, new long[] { blockNumber }), BlockRecord.State.KEEP_1);
    }

    /** path -> timestamp of each file version in the set. */
    private static Map<String, Long> paths(SecureFileVersionSet set) throws Exception {
        // A TreeMap keeps paths sorted so the toString comparisons below are stable; a second
        // version of the same path would replace the first.
        final Map<String, Long> paths = new TreeMap<>();
        for (SecureFileVersion secure : set.getFileVersions()) {
            final FileVersion version = secure.toFileVersion(CIPHERS);
            paths.put(version.getBackupFile().getSourcePath(), version.getVersion().getTimestamp());
        }
        return paths;
    }

    @Test
    public void folderAtATimeHistoryAndSearch() throws Exception {
        final TargetManifestManager mgr = new TargetManifestManager(
                new ManifestConfiguration(new File(tmp.getRoot(), "42").getPath(), 42, 7, false, false, 1 << 20), () -> {
                });
        final TargetManifest manifest = mgr.openManifest();
        try {
            backUp(manifest, DIR + "/a.txt", T1, 1);
            backUp(manifest, DIR + "/b.txt", T1, 2);
            backUp(manifest, DIR + "/a.txt", T2, 3);
            // a new archive's folder index is built by maintenance, as the engine does
            manifest.getFileManifest().buildIndexes();

            final FileId dir = FileId.getFileId(DIR);
            // At T2 - 1 the T2 version of a.txt is not yet visible, so a.txt shows its T1 version;
            // at T2 it shows the T2 one, while b.txt stays at T1 throughout.
            assertEquals("{/home/joe/a.txt=" + T1 + ", /home/joe/b.txt=" + T1 + "}",
                    paths(manifest.getChildrenFileVersions(dir, T2 - 1, false)).toString());
            assertEquals("{/home/joe/a.txt=" + T2 + ", /home/joe/b.txt=" + T1 + "}",
                    paths(manifest.getChildrenFileVersions(dir, T2, false)).toString());

            // Both versions of a.txt are kept, and the closest one to T2 - 1 is the one at T1, the
            // latest not after that time.
            assertEquals(2, manifest.getVersions(FileId.getFileId(DIR + "/a.txt")).size());
            assertEquals(T1, manifest.getClosestVersion(FileId.getFileId(DIR + "/a.txt"), T2 - 1).getTimestamp());

            // Searches take a regex over paths; with time T2 - 1, a.txt comes back at its T1
            // version, matching the folder view at that time.
            assertEquals("{/home/joe/b.txt=" + T1 + "}",
                    paths(manifest.searchForFileVersions("b\\.txt", true, 0, false, CIPHERS, null)).toString());
            assertEquals("{/home/joe/a.txt=" + T1 + "}",
                    paths(manifest.searchForFileVersions("a\\.txt", true, T2 - 1, false, CIPHERS, null)).toString());
        } finally {
            mgr.closeManifest(manifest);
            mgr.release();
        }
    }
}
