/*
 * Walks the manifest's records in record order, confirms each block that is not already removed
 * through BlockConfirmation, and removes any that fail confirmation or break ascending
 * block-number order. It returns how many blocks it removed. It keeps the last two accepted block
 * numbers and the record number of the last accepted block. When a block number drops, these let
 * it decide whether the earlier block or the current one is the stray. Per-kind counters feed only
 * the final log line, and an optional ProgressControl is checked and advanced once per record.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.ProgressControl;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to verify block manifests (.BMF) integrity.
 */
public class BlockManifestVerify {

    private static final Logger log = Logger.getLogger(BlockManifestVerify.class.getName());

    /**
     * Removals are written straight into bmf during the scan. numRecords is read once before the
     * loop, so the loop runs over the record count taken at the start.
     */
    public static long verify(IBlockManifest bmf, ProgressControl control) throws IOException {
        File path = bmf.getPath();
        log.info("Start verifying BMF. " + path);
        Stopwatch st = new Stopwatch();

        long numBlocks = 0;
        long numBlocksRemoved = 0;
        long numBadBlockNum = 0;
        long numBadSourceLen = 0;
        long numBadBackupLen = 0;
        long numBadBackupPos = 0;
        long numOutOfOrder = 0;
        long numAnomalies = 0;

        long numRecords = bmf.getNumRecords();
        log.info("verify: numRecords=" + numRecords + "; " + path);

        // Starting the trackers at -1 lets any first block numbered 0 or higher pass the ordering
        // test.
        long previousBlockNum = -1;
        long previousRecordNum = -1;
        long previousPreviousBlockNum = -1;
        long recordNum = 0;
        while (recordNum < numRecords) {
            if (control != null) {
                control.check();
                control.increment();
            }
            if (recordNum % 100000 == 0 && recordNum > 0) {
                log.info("... verifying BMF " + recordNum + "/" + numRecords + "; " + path);
            }

            // Records already marked removed are only counted by the progress control and never
            // update the trackers.
            BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);
            long blockNumber = block.getBlockNumber();
            if (!block.isRemoved()) {
                numBlocks++;

                try {
                    // This can throw a BadBlock exception...
                    BlockConfirmation.confirmBlock(block, recordNum, path);

                    // Block numbers must increase. If this block lies just above the block before the previous one,
                    // the previous block is treated as the anomaly and removed; otherwise this block is out of order.
                    if (blockNumber <= previousBlockNum) {
                        // Example: previousPrevious=10, previous=500, current=11. Since 11 > 10
                        // and 11 < 110, block 500 is treated as the stray and removed. If current
                        // were 5, or a duplicate 500, the test fails and the current block is the
                        // one removed.
                        boolean previousIsAnAnomaly = blockNumber > previousPreviousBlockNum
                                && blockNumber < previousPreviousBlockNum + 100;
                        if (!previousIsAnAnomaly) {
                            if (log.isLoggable(Level.FINER)) {
                                log.finer("verify: WARNING> Removing OUT OF ORDER block! blockNumber=" + blockNumber
                                        + ", previousBlockNum=" + previousBlockNum + "; " + path);
                            }
                            numOutOfOrder++;
                            // The throw sends the current record to the catch below for removal,
                            // and the trackers keep pointing at the last accepted block.
                            throw new BlockConfirmation.BadBlock();
                        }

                        log.warning("verify: WARNING> Removing previous ANOMALY block! blockNumber=" + blockNumber
                                + ", previousBlockNum=" + previousBlockNum + ", previousPreviousBlockNum="
                                + previousPreviousBlockNum + ", previousRecordNum=" + previousRecordNum + "; " + path);

                        bmf.removeBlockForRecordNumber(previousRecordNum);
                        numAnomalies++;
                        numBlocksRemoved++;
                        // Rolling back means the two assignments below leave previousPrevious at
                        // the block that came before the removed one.
                        previousBlockNum = previousPreviousBlockNum;
                    }
                    previousPreviousBlockNum = previousBlockNum;
                    previousBlockNum = blockNumber;
                    previousRecordNum = recordNum;
                } catch (BlockConfirmation.BadBlock br) {
                    if (br.isBadBlockNum()) {
                        numBadBlockNum++;
                    } else if (br.isBadSourceLen()) {
                        numBadSourceLen++;
                    } else if (br.isBadBackupLen()) {
                        numBadBackupLen++;
                    } else if (br.isBadBackupPos()) {
                        numBadBackupPos++;
                    }
                    // Simply remove
                    bmf.removeBlockForRecordNumber(recordNum);
                    // The trackers are not advanced, so the next block is compared against the
                    // last accepted block.
                    numBlocksRemoved++;
                }
            }
            recordNum++;
        } // while recordNum

        // Logs the summary at WARNING only when something was removed.
        Level lvl = numBlocksRemoved > 0 ? Level.WARNING : Level.INFO;
        log.log(lvl, "DONE verifying BMF - time(ms)=" + st.stop() + ", numRecords=" + numRecords + ", numBlocks="
                + numBlocks + ", numBlocksRemoved=" + numBlocksRemoved + ", numBadBlockNum=" + numBadBlockNum
                + ", numBadSourceLen=" + numBadSourceLen + ", numBadBackupLen=" + numBadBackupLen + ", numBadBackupPos="
                + numBadBackupPos + ", numOutOfOrder=" + numOutOfOrder + ", numAnomalies=" + numAnomalies + ", " + bmf);
        return numBlocksRemoved;
    }

}
