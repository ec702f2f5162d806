package com.renrilin.backup.manifest;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static range checks on block record values. Any violation is reported by throwing BadBlock
 * rather than returning a flag.
 */
public class BlockConfirmation {
    private static final Logger log          = Logger.getLogger(BlockConfirmation.class.getName());

    // 5 MB
    public final static int     MAX_BLOCK_LEN = 5242880;
    // 1 PB
    public final static long    MAX_BLOCK_POS = 1125899906842624L;

    /***************************************************************************
     * Confirms that the block is not corrupted. Ensures that numeric values are in an acceptable range.
     * 
     * @param recordNum The record number of the block; only the first record may have block number 0.
     **************************************************************************/
    public static void confirmBlock(BlockRecord block, long recordNum, File path) throws IOException, BadBlock {
        long blockNumber = block.getBlockNumber();

        // Skipping removed blocks
        if (block.isRemoved()) {
            // Removed blocks skip every check, including the length and position ranges.
            return;
        }
        // Confirming non-removed blocks only
        if (blockNumber < 1) {
            // Allow blocks numbered 0 only if they are the first block
            if (blockNumber != 0 || recordNum != 0) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("confirmBlock: WARNING> NEGATIVE block! " + block + "; " + path);
                }
                throw new BadBlock().setBadBlockNum(true);
            } else {
                // Let it slide; though strange, those blocks are not rejected
                log.info("confirmBlock: Skipping blockNumber 0 because it is the first record. " + path);
            }
        }

        // Checks are chosen by the block's runtime type. A block that is both a SourceBlock and a
        // BackupBlock must pass both sets.
        if (block instanceof SourceBlock) {
            SourceBlock sb = (SourceBlock) block;
            long srcLength = sb.getSourceLength();
            // Valid range is 1 to MAX_BLOCK_LEN inclusive, so a zero-length source is rejected.
            if (srcLength < 1 || srcLength > MAX_BLOCK_LEN) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("confirmBlock: WARNING> INVALID block length block! " + block + "; " + path);
                }
                throw new BadBlock().setBadSourceLen(true);
            }
        }

        if (block instanceof BackupBlock) {
            BackupBlock bb = (BackupBlock) block;
            long backupLength = bb.getBackupLength();
            long backupPos = bb.getBdfPosition();
            // Same inclusive range as the source length, so zero is rejected.
            if (backupLength < 1 || backupLength > MAX_BLOCK_LEN) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("confirmBlock: WARNING> INVALID block backup length! " + block);
                }
                throw new BadBlock().setBadBackupLen(true);
            }
            // Position 0 is allowed, since the lower bound is only that the value is not negative.
            // The upper bound is MAX_BLOCK_POS inclusive.
            if (backupPos < 0 || backupPos > MAX_BLOCK_POS) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("confirmBlock: WARNING> INVALID data file position! " + block);
                }
                throw new BadBlock().setBadBackupPos(true);
            }
        }
    }

    /***************************************************************************
     * Exception that indicates the contents of a BlockRecord use out-of-bounds values. Flags tell which check failed;
     * the exception is generated with a single flag set.
     **************************************************************************/
    public final static class BadBlock extends Exception {
        /**
         * Kept fixed so serialized instances stay compatible with this class.
         */
        private static final long serialVersionUID = 820706446851730397L;

        private boolean           badBlockNum;

        private boolean           badSourceLen;

        private boolean           badBackupLen;

        private boolean           badBackupPos;

        /** What was wrong with the block; see getReason. */
        public enum Reason {
            BAD_BLOCK_NUM, BAD_STATE, BAD_TYPE, BAD_SOURCE_LENGTH, BAD_BACKUP_LENGTH, BAD_BACKUP_POSITION,
            BAD_BLOCK_NUM_SEQUENCE, OUT_OF_ORDER
        }

        private Reason            reason;

        public BadBlock() {
        }

        public BadBlock(Reason reason) {
            this.reason = reason;
        }

        /** The reason given when thrown, else the one the set flag stands for. */
        public Reason getReason() {
            if (reason != null) {
                return reason;
            }
            return badBlockNum ? Reason.BAD_BLOCK_NUM : badSourceLen ? Reason.BAD_SOURCE_LENGTH
                    : badBackupLen ? Reason.BAD_BACKUP_LENGTH : Reason.BAD_BACKUP_POSITION;
        }

        public boolean isBadBlockNum() {
            return badBlockNum;
        }

        /**
         * The setters return this so a flag can be set inside the throw expression. Because
         * confirmBlock throws on the first failed check, at most one flag is set.
         */
        public BadBlock setBadBlockNum(boolean badBlockNum) {
            this.badBlockNum = badBlockNum;
            return this;
        }

        public boolean isBadSourceLen() {
            return badSourceLen;
        }

        public BadBlock setBadSourceLen(boolean badSourceLen) {
            this.badSourceLen = badSourceLen;
            return this;
        }

        public boolean isBadBackupLen() {
            return badBackupLen;
        }

        public BadBlock setBadBackupLen(boolean badBackupLen) {
            this.badBackupLen = badBackupLen;
            return this;
        }

        public boolean isBadBackupPos() {
            return badBackupPos;
        }

        public BadBlock setBadBackupPos(boolean badBackupPos) {
            this.badBackupPos = badBackupPos;
            return this;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("BadBlock[");
            buffer.append("badBlockNum = ").append(badBlockNum);
            buffer.append(", badSourceLen = ").append(badSourceLen);
            buffer.append(", badBackupLen = ").append(badBackupLen);
            buffer.append(", badBackupPos = ").append(badBackupPos);
            buffer.append("]");
            return buffer.toString();
        }
    }
}
