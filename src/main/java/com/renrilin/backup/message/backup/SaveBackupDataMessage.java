/*
 * Wraps one BackupData block for sending and leaves its encoding to ABackupDataMessage. It
 * overrides toBytes only to hand shared-memory data back once the block has been encoded. Other
 * BackupData types pass through untouched.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.SharedMemoryBackupData;

/**
 * Sends one block of backup data to the destination, which saves it in the archive. Data held in the backup env's
 * shared memory goes back to it once the message has been written out (a local destination, which gets the message
 * itself, gives it back when it has saved the block).
 */
public final class SaveBackupDataMessage extends ABackupDataMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 5729098908268588760L;

    /** Required for deserialization. */
    public SaveBackupDataMessage() {
    }

    public SaveBackupDataMessage(BackupData backupData) {
        super(backupData);
    }

    @Override
    public byte[] toBytes() {
        // The finally block runs whether the encoding succeeds or throws, so shared memory is
        // always released after a toBytes call.
        try {
            return super.toBytes();
        } finally {
            // done() follows every call, so encoding the same message a second time would run
            // after its block has already been given back.
            if (backupData instanceof SharedMemoryBackupData) {
                ((SharedMemoryBackupData) backupData).done();
            }
        }
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
