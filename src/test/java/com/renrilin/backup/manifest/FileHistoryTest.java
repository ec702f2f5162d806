/*
 * Checks one file's version records through each of their encodings. A FileVersion goes through
 * its encrypted SecureFileVersion bytes, a Version through protobuf and through the Version list
 * bytes, and a FileHistory through toBytes and the byte-array constructor. The last test removes a
 * middle version and checks that the others keep their own block lists. The version helper gives
 * each timestamp distinct MD5 content, and deleted marks a version removed at its own time.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class FileHistoryTest {

    private static final FileId FILE_ID = FileId.getFileId("/home/joe/a.txt");

    private static Version version(long timestamp, long length) {
        // The MD5 is of "v" plus the timestamp, so versions at different times differ in checksum
        // while the length is set freely.
        return new Version(timestamp, timestamp - 5, length, MD5Digest.generateChecksum(("v" + timestamp).getBytes()), FileStat.FILE);
    }

    @Test
    public void fileVersionThroughItsSecureFormAndProtobuf() throws Exception {
        final BackupCiphers ciphers = new BackupCiphers(new IArchiveKey() {
            public byte[] getRawKey() {
                return "0123456789abcdef".getBytes();
            }
        });
        final FileVersion fileVersion = new FileVersion(new BackupFile(FILE_ID, FileId.getFileId("/home/joe"), FileStat.FILE, "/home/joe/a.txt"), version(1000L, 42L));

        // true selects the form that writes the cipher beside the path, and reading back needs the
        // same BackupCiphers to decrypt.
        final byte[] bytes = new SecureFileVersion(fileVersion, ciphers.getDefaultCipherPair128()).toBytes(true);
        final FileVersion back = new SecureFileVersion(bytes).toFileVersion(ciphers);
        assertEquals("/home/joe/a.txt", back.getSourcePath());
        assertEquals(FILE_ID, back.getFileId());
        assertEquals(fileVersion.getVersion(), back.getVersion());
        // compareTo returning 0 shows the decrypted version orders equal to the original, beyond
        // matching fields.
        assertEquals(0, back.compareTo(fileVersion));

        final Version fromProto = new Version();
        fromProto.fromProtobuf(fileVersion.getVersion().toProtobuf());
        assertEquals(fileVersion.getVersion(), fromProto);
        // The list encoding is checked on a one-element list, and get(0) is that element.
        assertEquals(fileVersion.getVersion(), Version.fromBytes(Version.toBytes(Arrays.asList(fromProto))).get(0));
    }

    @Test
    public void fileHistoryWrittenAndReadBack() throws Exception {
        final FileHistory history = new FileHistory(FILE_ID);
        history.setFileManifestEntryChecksum(MD5Digest.generateChecksum("entry".getBytes()));
        // The block lists share entries (10 and 12 are in both of the first two), and each version
        // still stores its own full list.
        history.addVersionData(version(1000L, 30L), (short) 1, 7L, null, new long[] { 10, 11, 12 });
        history.addVersionData(version(2000L, 40L), (short) 1, 8L, null, new long[] { 10, 20, 12, 13 });
        // A deleted version takes a slot in the history without a block list, which is why four
        // versions are counted below.
        history.addDeletedVersionData(deleted(3000L), (short) 1);
        history.addVersionData(version(4000L, 40L), (short) 1, 9L, null, new long[] { 10, 20, 12, 14 });

        // The buffer's remaining bytes are the record; they are copied into an array because the
        // reading constructor takes byte[].
        final ByteBuffer buf = history.toBytes();
        final byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        final FileHistory back = new FileHistory(bytes);

        assertEquals(FILE_ID, back.getFileId());
        assertEquals(history.getFileManifestEntryChecksum(), back.getFileManifestEntryChecksum());
        assertEquals(4, back.getNumVersions());
        for (int i = 0; i < 4; i++) {
            final VersionData expected = history.getAllVersionDatas().get(i);
            final VersionData actual = back.getAllVersionDatas().get(i);
            assertEquals(expected, actual);
            // Block info is an array, so it is compared element by element on top of the
            // VersionData equality.
            assertArrayEquals(expected.getBlockInfo(), actual.getBlockInfo());
        }
        // An exact timestamp of 2000 gives that version's list, and the latest list comes from the
        // version at 4000, passing over the deleted one at 3000.
        assertArrayEquals(new long[] { 10, 20, 12, 13 }, back.getBlockList(2000L));
        assertArrayEquals(new long[] { 10, 20, 12, 14 }, back.getLatestBlockList());
        // No version exists at 5000, so the result is null, not the nearest earlier list.
        assertNull(back.getBlockList(5000L));
    }

    @Test
    public void removingAVersionRebuildsTheLaterOnes() throws Exception {
        final FileHistory history = new FileHistory(FILE_ID);
        history.addVersionData(version(1000L, 30L), (short) 1, 7L, null, new long[] { 10, 11, 12 });
        history.addVersionData(version(2000L, 30L), (short) 1, 8L, null, new long[] { 10, 21, 12 });
        history.addVersionData(version(3000L, 30L), (short) 1, 9L, null, new long[] { 10, 21, 32 });

        // Removing 2000 must leave the list at 3000 intact, even though its 10 and 21 also appear
        // in the removed version's list.
        history.removeVersionData(2000L);

        assertEquals(2, history.getNumVersions());
        assertArrayEquals(new long[] { 10, 11, 12 }, history.getBlockList(1000L));
        assertArrayEquals(new long[] { 10, 21, 32 }, history.getBlockList(3000L));
        // With true the count includes the third argument of each remaining version, 7 and 9, next
        // to blocks 10, 11, 12, 21 and 32, seven in all; the removed version's 8 is gone.
        assertEquals(new java.util.TreeSet<>(Arrays.asList(7L, 9L, 10L, 11L, 12L, 21L, 32L)).size(), history.getDistinctBlockNumbers(true).size());
    }

    private static Version deleted(long timestamp) {
        final Version v = version(timestamp, 0L);
        v.deleted(timestamp);
        return v;
    }
}
