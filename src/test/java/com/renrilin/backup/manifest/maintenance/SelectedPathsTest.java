/*
 * Builds a target manifest holding a chain of directories and three files. It then asks a secure
 * path set, built from one added folder and one deselected file, whether each file's secure
 * compare path is selected. The manifest comes from an opened manager, and it is closed before the
 * manager is released.
 */
package com.renrilin.backup.manifest.maintenance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.io.path.SecurePathSetBuilder;
import com.renrilin.os.file.FileStat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Maintenance keeps a file only while the backup paths select it: the destination compares the file manifest's
 * compare path of each entry (its parents' file ids) with the secure form of the source's paths.
 */
public class SelectedPathsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every saved version uses this one time for both of its timestamps.
     */
    private static final long T = 1700000000000L;

    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef".getBytes();
        }
    });

    /**
     * Saves a version with zero length and no checksum for the given path, using its parent's id
     * as the parent. A root path has no parent, because new File("/").getParent() returns null, so
     * it gets FileId.ROOT_ID.
     */
    private static SecureFileVersion save(TargetManifest manifest, String path, byte type) throws Exception {
        final File file = new File(path);
        final FileId parent = file.getParent() == null ? FileId.ROOT_ID : FileId.getFileId(file.getParent());
        final Version version = new Version(T, T, 0, null, type);
        final SecureFileVersion sfv = new SecureFileVersion(
                new FileVersion(new BackupFile(FileId.getFileId(path), parent, type, path), version),
                CIPHERS.getDefaultCipherPair128());
        // The version data has an empty block list, since this test stores no block content.
        manifest.saveBackupFile(sfv, new VersionData(version, (short) 1, -1L, null, new long[0]), (byte) 0);
        return sfv;
    }

    @Test
    public void theSecurePathsSelectWhatTheBackupPathsSelect() throws Exception {
        final TargetManifestManager mgr = new TargetManifestManager(
                new ManifestConfiguration(new File(tmp.getRoot(), "42").getPath(), 42, 7, false, false, 1 << 20), () -> {
                });
        final TargetManifest manifest = mgr.openManifest();
        // Each directory above the files is saved first, so every file's chain of parents has
        // entries in the manifest.
        for (String dir : new String[] { "/", "/home", "/home/joe", "/home/joe/docs", "/srv" }) {
            save(manifest, dir, FileStat.DIRECTORY);
        }
        final SecureFileVersion kept = save(manifest, "/home/joe/docs/a.txt", FileStat.FILE);
        final SecureFileVersion deselected = save(manifest, "/home/joe/drop.txt", FileStat.FILE);
        final SecureFileVersion outside = save(manifest, "/srv/x.txt", FileStat.FILE);

        final PathSet paths = new PathSet();
        // /home/joe is added, and drop.txt below it is added with setSelected(false).
        paths.addPath(new Path("/home/joe", true));
        paths.addPath(new Path("/home/joe/drop.txt", false).setSelected(false));
        final SecurePathSet secure = SecurePathSetBuilder.buildSecurePathSet(paths);

        final FileManifest fm = manifest.getFileManifest();
        // a.txt lies under the added folder. drop.txt is deselected even though its folder is
        // selected. x.txt lies under /srv, which the set never names.
        assertTrue(secure.isSelectedOrParent(fm.getSecureComparePath(kept.getBackupFile(), null, null), false));
        assertFalse(secure.isSelectedOrParent(fm.getSecureComparePath(deselected.getBackupFile(), null, null), false));
        assertFalse(secure.isSelectedOrParent(fm.getSecureComparePath(outside.getBackupFile(), null, null), false));
        // a folder above the selection stays, so its selected children keep their parent
        assertTrue(secure.isSelectedOrParent(
                fm.getSecureComparePath(fm.getSecureBackupFileVersion(FileId.getFileId("/home")).getBackupFile(), null,
                        null), true));
        mgr.closeManifest(manifest);
        mgr.release();
    }
}
