/*
 * Writes one file version per cipher code into a fresh manifest, then closes the manifest and
 * releases the manager. A new manager then opens the same directory and checks that every path
 * decrypts again by three routes: the stored record, its byte form, and its protobuf form. The
 * shared CIPHERS object supplies the encryption pair on write and the decryption on read. A path
 * stored under any code must therefore be recognised without the reader being told which code was
 * used.
 */
package com.renrilin.backup.manifest.target;

import static org.junit.Assert.assertEquals;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The destination's file manifest keeps each path with the cipher it was encrypted with (the backup encrypts paths
 * with the file cipher the manager chooses, 128 or 448 bits), so an archive opened again decrypts every path, and so
 * does the side that receives a version in a message.
 */
public class TargetManifestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fixed version timestamp keeps runs repeatable. Each version's source mtime is set 10 ms
     * before it.
     */
    private static final long T = 1700000000000L;

    /**
     * One BackupCiphers built from a fixed 32-byte raw key serves every cipher code. The same
     * instance is used for writing and for reading.
     */
    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef0123456789abcdef".getBytes();
        }
    });

    /**
     * Each call builds an independent manager over the given directory. The second manager
     * therefore sees only what the first one stored.
     */
    private static TargetManifestManager manager(File dir) {
        return new TargetManifestManager(new ManifestConfiguration(dir.getPath(), 42, 7, false, false, 1 << 20), () -> {
        });
    }

    @Test
    public void pathsReadBackWithTheCipherTheyWereEncryptedWith() throws Exception {
        final File dir = new File(tmp.getRoot(), "42");
        TargetManifestManager mgr = manager(dir);
        TargetManifest manifest = mgr.openManifest();
        // Looping over every CipherCode value means a newly added code is covered without changing
        // the test.
        for (BackupCiphers.CipherCode code : BackupCiphers.CipherCode.values()) {
            // The code's name goes into the path, giving each version its own file id and its own
            // lookup below.
            final String path = "/home/joe/" + code + ".txt";
            final Version version = new Version(T, T - 10, 4, MD5Digest.generateChecksum(path.getBytes()), FileStat.FILE);
            // The SecureFileVersion is built with the cipher pair for this code, so each path is
            // written under a different cipher.
            manifest.saveBackupFile(new SecureFileVersion(new FileVersion(new BackupFile(FileId.getFileId(path),
                    FileId.getFileId("/home/joe"), FileStat.FILE, path), version), CIPHERS.getCipherPair(code)),
                    new VersionData(version, (short) 1, -1L, null, new long[0]), (byte) 0);
        }
        // The manifest is closed and the manager released before a second manager opens the same
        // directory, so the reads below come from stored data.
        mgr.closeManifest(manifest);
        mgr.release();

        mgr = manager(dir);
        manifest = mgr.openManifest();
        for (BackupCiphers.CipherCode code : BackupCiphers.CipherCode.values()) {
            final String path = "/home/joe/" + code + ".txt";
            // The record is looked up by the same FileId derived from the path when it was saved.
            final SecureFileVersion stored = manifest.getFileManifest().getSecureBackupFileVersion(FileId.getFileId(path));
            // Decryption here is given only the shared CIPHERS, so the record itself must identify
            // which of the pairs it was written with.
            assertEquals(path, stored.getBackupFile().toBackupFile(CIPHERS).getSourcePath());
            // as the messages carry it: bytes with the cipher structure, and protobuf
            assertEquals(path, new SecureFileVersion(stored.toBytes(true)).toFileVersion(CIPHERS).getSourcePath());
            // fromProtobuf fills an empty instance in place rather than returning a new one.
            final SecureFileVersion proto = new SecureFileVersion();
            proto.fromProtobuf(stored.toProtobuf());
            assertEquals(path, proto.toFileVersion(CIPHERS).getSourcePath());
        }
        // Close and release are repeated so the directory is let go before the rule deletes it.
        mgr.closeManifest(manifest);
        mgr.release();
    }
}
