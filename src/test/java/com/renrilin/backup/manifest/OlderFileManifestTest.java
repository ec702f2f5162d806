/*
 * Writes one secure file version and its version data to a file manifest backed by two files, then
 * changes its metadata. It reopens both files to read everything back. The second open uses the
 * same two paths, so every check reads stored state rather than the first instance's memory.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The older file manifest: a version written, the manifest closed, and the version and a later metadata update read back
 * from the files.
 */
public class OlderFileManifestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void versionAndMetadataUpdateReadBackAfterClose() throws Exception {
        final String path = new File(tmp.getRoot(), "cpfmf").getPath();
        final String history = new File(tmp.getRoot(), "cphdf").getPath();
        final FileId id = FileId.getFileId("/home/joe/a.txt");
        final byte[] data = "a".getBytes();
        // The first argument is what getTimestamp returns after the reopen, and the length and MD5
        // come from the one-byte content "a".
        final Version version = new Version(1700000000000L, 1699999999000L, data.length,
                MD5Digest.generateChecksum(data), FileStat.FILE);
        final SecureFileVersion svf = new SecureFileVersion(new FileVersion(new BackupFile(id,
                FileId.getFileId("/home/joe"), FileStat.FILE, "/home/joe/a.txt"), version), new BackupCiphers(
                        new IArchiveKey() {
                            public byte[] getRawKey() {
                                return "0123456789abcdef".getBytes();
                            }
                        }).getDefaultCipherPair128());

        FileManifest fmf = new FileManifest(path, history).open();
        // The block info holds the single block 5 and the metadata block starts at -1, and the
        // save must report success.
        assertTrue(fmf.saveSecureBackupFileVersionData(svf, new VersionData(version, (short) 1, -1L, null,
                new long[] { 5 })));
        // Sets the metadata block to 9 and the source last-modified time to 1700000001000. The
        // checks below show that the timestamp and block 5 stay as saved.
        fmf.updateMetadata(id, 9L, 1700000001000L);
        fmf.close();

        fmf = new FileManifest(path, history).open();
        try {
            assertTrue(fmf.contains(id));
            assertEquals(1700000000000L, fmf.getSecureBackupFileVersion(id).getVersion().getTimestamp());
            assertEquals(1700000001000L, fmf.getSecureBackupFileVersion(id).getVersion().getSourceLastModified());
            final VersionData last = fmf.getFileHistory(id).getLastVersionData();
            assertEquals(9L, last.getMetadataBlockNumber());
            assertEquals(5L, last.getBlockInfo()[0]);
        } finally {
            fmf.close();
        }
    }
}
