/*
 * Round-trips BackupFileHistory, the pairing of an encrypted file path with its FileHistory,
 * through toBytes and the ByteBuffer constructor. The boolean passed to toBytes chooses the
 * layout. true is the newer one, with the cipher code carried beside the path, and false the older
 * one without it. The reading side still decrypts with a BackupCiphers built from the same raw
 * key. A null history is written and read back as null.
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

import org.junit.Test;

/**
 * What the destination sends when the source rebuilds its file manifest (one file and its history) reads back on
 * the source: the path opens with the cipher it was encrypted with, in the newer form with the cipher and in the
 * older one without (128-bit); a removed file comes without a history.
 */
public class BackupFileHistoryTest {

    private static final BackupCiphers CIPHERS = new BackupCiphers(new IArchiveKey() {
        public byte[] getRawKey() {
            // Both cipher codes used below take their pairs from this one BackupCiphers instance.
            return "0123456789abcdef0123456789abcdef".getBytes();
        }
    });

    private static SecureBackupFile file(String path, BackupCiphers.CipherCode code) {
        return new SecureBackupFile(new BackupFile(FileId.getFileId(path), FileId.getFileId("/home/joe"),
                FileStat.FILE, path), CIPHERS.getCipherPair(code));
    }

    @Test
    public void aFileAndItsHistoryReadBackOnTheSource() throws Exception {
        final SecureBackupFile a = file("/home/joe/a.txt", BackupCiphers.CipherCode.BLOWFISH_448);
        final FileHistory history = new FileHistory(a.getFileId());
        // Two versions an hour apart, each with its own MD5 and a block list whose first number
        // varies with t.
        for (long t : new long[] { 1700000000000L, 1700003600000L }) {
            history.addVersionData(new Version(t, t - 5, 30, MD5Digest.generateChecksum(("v" + t).getBytes()),
                    FileStat.FILE), (short) 1, -1L, null, new long[] { t % 7, 9 });
        }

        final BackupFileHistory back = new BackupFileHistory(
                ByteBuffer.wrap(new BackupFileHistory(a, history).toBytes(true)));
        // The cipher code survives the newer form, so the reader knows to decrypt the path with
        // the 448-bit pair.
        assertEquals(BackupCiphers.CipherCode.BLOWFISH_448, back.getBackupFile().getEncPathType());
        assertEquals("/home/joe/a.txt", back.getBackupFile().toBackupFile(CIPHERS).getSourcePath());
        // Equal version data and an equal latest block list show the history bytes came through
        // unchanged.
        assertEquals(history.getAllVersionDatas(), back.getFileHistory().getAllVersionDatas());
        assertArrayEquals(history.getLatestBlockList(), back.getFileHistory().getLatestBlockList());

        // the older form: no cipher with the path, which is 128-bit; a removed file has no history
        final SecureBackupFile b = file("/home/joe/b.txt", BackupCiphers.CipherCode.BLOWFISH_128);
        final BackupFileHistory removed = new BackupFileHistory(
                ByteBuffer.wrap(new BackupFileHistory(b, null).toBytes(false)));
        // Even with no code in the bytes the path decrypts, because the older form is read as
        // 128-bit.
        assertEquals("/home/joe/b.txt", removed.getBackupFile().toBackupFile(CIPHERS).getSourcePath());
        assertNull(removed.getFileHistory());
    }
}
