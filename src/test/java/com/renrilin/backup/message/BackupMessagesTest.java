/*
 * Round-trips backup and restore messages through their two wire forms, toBytes/fromBytes and
 * toProtobuf/fromProtobuf, and checks that each field survives. Every decoding step fills an
 * instance made with the no-argument constructor. That constructor must therefore leave the
 * message in a state that either decoder can overwrite.
 */
package com.renrilin.backup.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.message.backup.BackupStoppedMessage;
import com.renrilin.backup.message.manifest.sync.GetBlockManifestMessage;
import com.renrilin.backup.message.restore.FileRestoreStartedMessage;
import com.renrilin.backup.message.restore.RestoreStoppedMessage;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

import org.junit.Test;

public class BackupMessagesTest {

    @Test
    public void backupMessagesThroughBytesAndProtobuf() throws Exception {
        final BackupReadyMessage ready = new BackupReadyMessage(BackupNotReadyCode.PAUSED);
        final BackupReadyMessage fromBytes = new BackupReadyMessage();
        // A ready message carries a not-ready code as well, and PAUSED comes back through the byte
        // form.
        fromBytes.fromBytes(ready.toBytes());
        assertEquals(BackupNotReadyCode.PAUSED, fromBytes.getNotReadyCode());

        final BackupNotReadyMessage fromProto = new BackupNotReadyMessage();
        // The not-ready code also survives the protobuf form, here with CAPACITY_REDUCED.
        fromProto.fromProtobuf(new BackupNotReadyMessage(BackupNotReadyCode.CAPACITY_REDUCED).toProtobuf());
        assertEquals(BackupNotReadyCode.CAPACITY_REDUCED, fromProto.getNotReadyCode());
        // A message built with no code encodes to bytes that decode to a null code. Absence is
        // therefore kept, not replaced by a default.
        final BackupNotReadyMessage none = new BackupNotReadyMessage();
        none.fromBytes(new BackupNotReadyMessage().toBytes());
        assertNull(none.getNotReadyCode());

        // The last-backup time is one minute before the current clock.
        final long lastBackup = System.currentTimeMillis() - 60000L;
        final BackupStoppedMessage stopped = new BackupStoppedMessage();
        stopped.fromBytes(new BackupStoppedMessage(BackupStopCode.PAUSED, lastBackup, 0L).toBytes());
        assertEquals(BackupStopCode.PAUSED, stopped.getStopReasonCode());
        // This is compared through the double overload with a one-second delta, so a loss of under
        // a second would still pass.
        assertEquals(lastBackup, stopped.getLastBackupTimestamp(), 1000.0);
        // A zero completed-backup timestamp comes back as zero, not as some other marker.
        assertEquals(0L, stopped.getLastCompletedBackupTimestamp());

        final GetBlockManifestMessage sync = new GetBlockManifestMessage();
        // Distinct values 77 and 12 would show if the sync timestamp and the record number were
        // swapped in the encoding.
        sync.fromBytes(new GetBlockManifestMessage(77L, 12L).toBytes());
        assertEquals(77L, sync.getSyncTimestamp());
        assertEquals(12L, sync.getRecordNumber());
    }

    @Test
    public void restoreMessagesThroughBytesAndProtobuf() throws Exception {
        final Version version = new Version(1000L, 900L, 42L, MD5Digest.generateChecksum("a".getBytes()), FileStat.FILE);
        final FileVersion fileVersion = new FileVersion(new BackupFile(FileId.getFileId("/a"), FileId.getFileId("/"), FileStat.FILE, "/a"), version);
        // The file version is encrypted with a Blowfish128 key built from a fixed 16-byte string
        // before it goes into the message.
        final SecureFileVersion secure = new SecureFileVersion(fileVersion, new Blowfish128("0123456789abcdef".getBytes()));
        // Block number 5, data bytes 1,2,3, a checksum and block type 2 are each checked after
        // decoding.
        final RestoreMetadata metadata = new RestoreMetadata(5L, new byte[] { 1, 2, 3 }, MD5Digest.generateChecksum("m".getBytes()), (byte) 2);
        // The started message carries handler id 3 and a block count of 9.
        final FileRestoreStartedMessage started = new FileRestoreStartedMessage(secure, (short) 3, 9, metadata);

        final FileRestoreStartedMessage fromBytes = new FileRestoreStartedMessage();
        fromBytes.fromBytes(started.toBytes());
        final FileRestoreStartedMessage fromProto = new FileRestoreStartedMessage();
        fromProto.fromProtobuf(started.toProtobuf());
        // Both decoded copies go through the same assertions, so the byte and protobuf forms must
        // carry identical content.
        for (FileRestoreStartedMessage back : new FileRestoreStartedMessage[] { fromBytes, fromProto }) {
            // This relies on SecureFileVersion's equals to compare the decoded version with the
            // one sent.
            assertEquals(secure, back.getFileVersion());
            assertEquals(3, back.getHandlerId());
            assertEquals(9, back.getNumberOfBlocks());
            assertEquals(5L, back.getRestoreMetadata().getBlockNumber());
            assertEquals(2, back.getRestoreMetadata().getBlockType());
            assertEquals(metadata.getSourceStrongChecksum(), back.getRestoreMetadata().getSourceStrongChecksum());
            assertArrayEquals(new byte[] { 1, 2, 3 }, back.getRestoreMetadata().getData());
        }

        final RestoreStoppedMessage stopped = new RestoreStoppedMessage();
        // Only the protobuf form is used for the stopped message. Completed true, error false and
        // session 55 must come back as given.
        stopped.fromProtobuf(new RestoreStoppedMessage(true, false, 55L).toProtobuf());
        assertEquals(true, stopped.isCompleted());
        assertEquals(false, stopped.isError());
        assertEquals(55L, stopped.getSessionTimestamp());
    }
}
