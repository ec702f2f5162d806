/*
 * Stores backup blocks in a data file as a fixed 53-byte header followed by the backup bytes. The
 * header holds the block number, source length, weak checksum, source MD5, type, backup length and
 * backup MD5. Writers either append at the current data size or rewrite at a given position, then
 * set that position on the BackupData. Readers take a BlockRecord whose bdfPosition points at such
 * a header. For removed records or negative positions they return a removed placeholder; otherwise
 * they check that the stored block number matches before decoding. The two fixed-size buffers are
 * reused by every read and write.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.DataFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class BlockDataFile extends DataFile {
    private static final Logger log = Logger.getLogger(BlockDataFile.class.getName());

    // Backup Block Record info:
    //   <8 LONG BlockNumber><4 INT sourceLength><4 INT sourceWeakChecksum><16 BYTE[] sourceStrongChecksum>
    //   <1 BYTE type><4 INT backupLength><16 BYTE[] backupStrongChecksum><backupLength BYTE[] data>
    static final int BLOCK_NUMBER_SIZE = 8; // L
    static final int SOURCE_LENGTH_SIZE = 4; // I
    static final int SOURCE_WEAK_SIZE = 4; // I
    static final int SOURCE_MD5_SIZE = 16; // 16 bytes
    static final int TYPE_SIZE = 1; // single byte
    static final int BACKUP_LENGTH_SIZE = 4; // I
    static final int BACKUP_MD5_SIZE = 16; // 16 bytes
    /**
     * Adds up to 53 bytes; a block's backup data begins this many bytes after its position.
     */
    public static final int BACKUP_FIXED_SIZE = BLOCK_NUMBER_SIZE + SOURCE_LENGTH_SIZE + SOURCE_WEAK_SIZE +
                                                SOURCE_MD5_SIZE + TYPE_SIZE + BACKUP_LENGTH_SIZE + BACKUP_MD5_SIZE;

    // NOTE: Changing the BlockRecord layout affects other classes in the code!

    static final int BLOCK_NUMBER_COL = 0;

    /**
     * Offsets within the header: source length 8, weak checksum 12, source MD5 16, type 32, backup
     * length 33, backup MD5 37.
     */
    static final int SOURCE_LENGTH_COL = BLOCK_NUMBER_COL + BLOCK_NUMBER_SIZE;
    static final int SOURCE_WEAK_COL = SOURCE_LENGTH_COL + SOURCE_LENGTH_SIZE;
    static final int SOURCE_MD5_COL = SOURCE_WEAK_COL + SOURCE_WEAK_SIZE;
    static final int TYPE_COL = SOURCE_MD5_COL + SOURCE_MD5_SIZE;
    static final int BACKUP_LEN_COL = TYPE_COL + TYPE_SIZE;
    static final int BACKUP_MD5_COL = BACKUP_LEN_COL + BACKUP_LENGTH_SIZE;

    public static final int BDF_HEADER_SIZE = 256;

    /**
     * Reused by every header read, so the buffer returned by getFixedPortionAtPosition is valid
     * only until the next read.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);
    /**
     * Reused by every write; it holds only the header, while the data is written straight from the
     * caller's buffer.
     */
    private final ByteBuffer writeBuffer = ByteBuffer.allocate(BACKUP_FIXED_SIZE);

    public BlockDataFile(String path) {
        super(path, BDF_HEADER_SIZE);
    }

    public final void addBackupData(BackupData backupData) throws IOException {
        // Appending at getDataSize() places the new block right after the last stored byte.
        long bdfPosition = getDataSize(); // marks the end of the BDF
        storeBackupData(backupData, bdfPosition);
    }

    public final void storeBackupData(BackupData backupData, long bdfPosition) throws IOException {
        storeBackupData(backupData, bdfPosition, true);
    }

    /** checkLength false (BlockSilo rewriting a block in place) skips the backup length check. */
    public final void storeBackupData(BackupData backupData, long bdfPosition, boolean checkLength) throws IOException {
        ByteBuffer dataBuffer = backupData.getDataBuffer();

        int backupLength = backupData.getBackupLength();
        int rem = dataBuffer.remaining();
        // With checkLength true, the declared backup length must equal the bytes remaining in the
        // data buffer, so the header cannot describe a different length than is written.
        if (checkLength && backupLength != rem) { throw new DebugRuntimeException("Backup length DOES NOT MATCH actual remaining!! " +
                                                                   "backupData=" + backupData + ", " + this); }

        // NOTE: Changing the BlockRecord layout affects other classes in the code!
        writeBuffer.clear();
        writeBuffer.putLong(backupData.getBlockNumber());
        writeBuffer.putInt(backupData.getSourceLength());
        writeBuffer.putInt(backupData.getSourceWeakChecksum());
        // Each checksum contributes its whole backing array; the header layout reserves 16 bytes
        // for each.
        writeBuffer.put(backupData.getSourceStrongChecksum().array());
        writeBuffer.put(backupData.getType());
        writeBuffer.putInt(backupData.getBackupLength());
        writeBuffer.put(backupData.getBackupChecksum().array());
        writeBuffer.flip();
        // The header goes first, then the data at bdfPosition + 53.
        write(writeBuffer, bdfPosition);

        // Store backup block data
        write(dataBuffer, bdfPosition + BACKUP_FIXED_SIZE);

        // The following references the location for blockData stored in the BDF:
        backupData.setBdfPosition(bdfPosition);
    }

    /**
     * Removed records and negative positions give a removed placeholder without reading the file.
     */
    public final BackupBlock getBackupBlock(BlockRecord blockRecord) throws IOException {
        if (!blockRecord.isRemoved() && blockRecord.getBdfPosition() > -1) {
            return getBackupBlock(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
        } else {
            return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
        }
    }

    public final BackupBlock getBackupBlock(long bdfPosition, long blockNumber, byte state) throws IOException {
        ByteBuffer buf = getFixedPortionAtPosition(bdfPosition);

        // NOTE: Changing the BlockRecord layout affects other classes in the code!
        long blockNumFromFile = buf.getLong();
        // A mismatch means the position does not hold this block; BadBlockException is an
        // IOException, so callers catching IOException also receive it.
        if (blockNumFromFile != blockNumber) {
            throw new BadBlockException(("INVALID BLOCK DATA! blockNumber=" + blockNumber + ", blockNumFromFile="
                    + blockNumFromFile + ", " + this));
        }
        int sourceLen = buf.getInt();
        int sourceWeak = buf.getInt();
        byte sourceMD5[] = new byte[SOURCE_MD5_SIZE];
        buf.get(sourceMD5);
        byte type = buf.get();
        int backupLen = buf.getInt();
        byte backupMD5[] = new byte[BACKUP_MD5_SIZE];
        buf.get(backupMD5);
        return new BackupBlock(blockNumFromFile, sourceLen, sourceWeak, new MD5Value(sourceMD5), state, type,
                bdfPosition, backupLen, new MD5Value(backupMD5));
    }

    /**
     * Unlike getBackupBlock, a block-number mismatch is logged and reported as length 0 instead of
     * throwing; removed records also give 0. Only the block number and the 4-byte length at offset
     * 33 are read.
     */
    public final int getBackupLength(BlockRecord blockRecord) throws IOException {
        if (!blockRecord.isRemoved() && blockRecord.getBdfPosition() > -1) {
            long bdfPosition = blockRecord.getBdfPosition();
            long blockNumFromFile = getLong(bdfPosition);
            if (blockNumFromFile != blockRecord.getBlockNumber()) {
                log.warning("getBackupLength(): INVALID BLOCK DATA! blockNumber=" + blockRecord.getBlockNumber()
                        + ", blockNumFromFile=" + blockNumFromFile + ", " + this);
                return 0;
            }
            int backupLen = getInt(bdfPosition + BACKUP_LEN_COL);
            return backupLen;
        } else {
            return 0;
        }
    }

    /**
     * Reads the header at position; fewer than 53 bytes read throws instead of returning a partial
     * header.
     */
    private ByteBuffer getFixedPortionAtPosition(long position) throws IOException {
        readBuffer.clear();
        super.get(readBuffer, position);
        readBuffer.flip();
        if (readBuffer.remaining() != BACKUP_FIXED_SIZE) { throw new DebugRuntimeException(
                "INCOMPLETE BACKUP BLOCK RECORD! position="
                        + position + ", " + this); }
        return readBuffer;
    }

    public final BackupData getBackupData(BlockRecord blockRecord) throws IOException {
        if (!blockRecord.isRemoved() && blockRecord.getBdfPosition() > -1) {
            return getBackupData(blockRecord.getBdfPosition(), blockRecord.getBlockNumber(), blockRecord.getState());
        } else {
            return BackupData.newRemovedBlock(blockRecord.getBlockNumber());
        }
    }

    public final BackupData getBackupData(long bdfPosition, long blockNumber, byte state) throws IOException {
        BackupBlock block = getBackupBlock(bdfPosition, blockNumber, state);
        // Reads exactly the backup length stored in the file, starting right after the header.
        byte[] data = getBytes(block.getBackupLength(), block.getBdfPosition() + BACKUP_FIXED_SIZE);
        BackupData backupData = new BackupData(block.getBlockNumber(), block.getSourceLength(), block.getSourceWeakChecksum(),
                block.getSourceStrongChecksum(), block.getState(), block.getType(), block.getBackupChecksum(), ByteBuffer.wrap(data));
        // Carries the position on the result, as storeBackupData does after a write.
        backupData.setBdfPosition(block.getBdfPosition());
        return backupData;
    }

    /**
     * Non-static inner class, so each instance belongs to a BlockDataFile; as an IOException it
     * passes through the methods' existing throws clauses.
     */
    public final class BadBlockException extends IOException {
        private static final long serialVersionUID = 1897575992447783421L;

        public BadBlockException(String s) {
            super(s);
        }
    }
}
