/*
 * Writes three versions of two files into a target manifest, with blocks stored as plain bytes,
 * then runs DumpFileManifest.main twice. Given the archive path and "INFO", main writes one
 * cpfmf.*.csv into the archive folder. Given a file id as well, it prints that file's entry and
 * version history to System.out, which is captured here. The CSV is checked by field position:
 * file id, parent id, path (left encrypted because main has no key) and the latest timestamp.
 */
package com.renrilin.backup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.ManifestConfiguration;
import com.renrilin.backup.manifest.target.TargetManifest;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DumpFileManifest's main on a destination archive that the target manifest made: the whole manifest goes to a CSV
 * beside cpfmf; with a file id, that file's entry and history go to the console.
 */
public class DumpFileManifestTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final long T1 = 1700000000000L;
    private static final long T2 = T1 + 3600000L;

    /**
     * A 16-byte archive key for the file-version cipher; main is never given it, so paths show as
     * "encrypted".
     */
    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            return "0123456789abcdef".getBytes();
        }
    });

    private static BackupData block(long number, byte[] data) {
        final MD5Value md5 = MD5Digest.generateChecksum(data);
        // The stored bytes equal the source bytes, so one checksum serves both.
        return new BackupData(number, data.length, 0, md5, (byte) 0, (byte) 0, md5, ByteBuffer.wrap(data));
    }

    private static void backUp(TargetManifest manifest, String path, long timestamp, long blockNumber)
            throws Exception {
        // The content is the path followed by the timestamp, so every version has different bytes
        // and a different checksum.
        final byte[] data = (path + timestamp).getBytes();
        manifest.saveBackupData(block(blockNumber, data));
        final Version version = new Version(timestamp, timestamp - 10, data.length, MD5Digest.generateChecksum(data),
                FileStat.FILE);
        // All files share one parent, which each CSV line must show in field 1.
        final BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/home/joe"), FileStat.FILE,
                path);
        manifest.saveBackupFile(new SecureFileVersion(new FileVersion(file, version), CIPHERS.getDefaultCipherPair128()),
                new VersionData(version, (short) 1, -1L, null, new long[] { blockNumber }), BlockRecord.State.KEEP_1);
    }

    @Test
    public void mainDumpsTheManifestAndOneFileHistory() throws Exception {
        final File archive = new File(tmp.getRoot(), "42");
        final TargetManifestManager mgr = new TargetManifestManager(
                new ManifestConfiguration(archive.getPath(), 42, 7, false, false, 1 << 20), () -> {
                });
        final TargetManifest manifest = mgr.openManifest();
        assertNotNull(manifest);
        // a.txt is saved twice (T1 with block 1, T2 with block 3) and b.txt once (T1 with block
        // 2), so the CSV has a header plus one line per file: 3 lines.
        backUp(manifest, "/home/joe/a.txt", T1, 1);
        backUp(manifest, "/home/joe/b.txt", T1, 2);
        backUp(manifest, "/home/joe/a.txt", T2, 3);
        // The manifest is closed and the manager released before main reads the archive.
        mgr.closeManifest(manifest);
        mgr.release();

        DumpFileManifest.main(new String[] { archive.getPath(), "INFO" });
        final File[] csv = archive.listFiles((dir, name) -> name.startsWith("cpfmf.") && name.endsWith(".csv"));
        assertEquals(1, csv.length);
        final List<String> lines = Files.readAllLines(csv[0].toPath());
        assertEquals(3, lines.size());
        // The header's column count; every data line must match it, so no field holds a stray
        // comma.
        final int columns = lines.get(0).split(",").length;
        final String a = FileId.getFileId("/home/joe/a.txt").asHex();
        final String b = FileId.getFileId("/home/joe/b.txt").asHex();
        final String parent = FileId.getFileId("/home/joe").asHex();
        // one line per file, with its latest version; the path stays encrypted (main has no key)
        for (String line : lines.subList(1, 3)) {
            final String[] fields = line.split(",");
            assertEquals(line, columns, fields.length);
            assertEquals(parent, fields[1]);
            assertEquals("encrypted", fields[3]);
            // a.txt's latest version is at T2, b.txt's at T1.
            assertEquals(fields[0].equals(a) ? String.valueOf(T2) : String.valueOf(T1), fields[4]);
        }
        // The order of a and b in the CSV is not fixed, so either order passes.
        assertTrue(lines.get(1).startsWith(a) && lines.get(2).startsWith(b)
                || lines.get(1).startsWith(b) && lines.get(2).startsWith(a));

        final PrintStream out = System.out;
        final ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true));
        try {
            DumpFileManifest.main(new String[] { archive.getPath(), "INFO",
                    FileId.getFileId("/home/joe/a.txt").asHex() });
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the split works with either platform separator.
        final String[] printed = console.toString().trim().split("\\R");
        // One entry line, then one line per version from oldest to newest: T1 with block 1, then
        // T2 with block 3.
        assertEquals(3, printed.length);
        assertTrue(printed[0], printed[0].startsWith(a + ",") && printed[0].contains("," + T2 + ","));
        assertTrue(printed[1], printed[1].contains("timestamp = " + T1) && printed[1].endsWith("blockInfo=[1]]"));
        assertTrue(printed[2], printed[2].contains("timestamp = " + T2) && printed[2].endsWith("blockInfo=[3]]"));
    }
}
