/*
 * Walks a block manifest record by record and logs one summary line of record, removed,
 * out-of-order and bad-checksum counts. A caller sets the options first (CSV dump, checksum check,
 * throttler) and then calls diagnose. The checksum check applies only when the manifest is a
 * MultiBlockArchive, which can hand back each block's stored data.
 */
package com.renrilin.backup.manifest.block;

import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.backup.save.BackupData;
import com.renrilin.hash.MD5Digest;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;

import java.io.IOException;

/**
 * A debug look through a block manifest (AgentManifest.diagnoseBlockManifest): counts its records, removed blocks
 * and block numbers out of order and logs them; on a destination it can also check each block's stored bytes
 * against their checksum, and it can dump the manifest to CSV first.
 */
public class BlockManifestDiagnostics {

    private static final Logger log = LoggerFactory.getLogger(BlockManifestDiagnostics.class);

    private final long guid;
    private final IBlockManifest blockManifest;
    /**
     * Set before diagnose is called; the dump is written before the scan starts.
     */
    private boolean dumpToCSV;
    private boolean verifyChecksums;
    private IThrottlerInstance throttlerInstance;

    private long numRecords;
    private long numRemoved;
    private long numOutOfOrder;
    private long numBadChecksums;

    /**
     * @param guid the other side's id, for the log
     */
    public BlockManifestDiagnostics(long guid, IBlockManifest blockManifest) {
        this.guid = guid;
        this.blockManifest = blockManifest;
    }

    public void setDumpToCSV(boolean dumpToCSV) {
        this.dumpToCSV = dumpToCSV;
    }

    public void setVerifyChecksums(boolean verifyChecksums) {
        this.verifyChecksums = verifyChecksums;
    }

    public void setThrottlerInstance(IThrottlerInstance throttlerInstance) {
        this.throttlerInstance = throttlerInstance;
    }

    public void diagnose() {
        try {
            if (dumpToCSV) {
                // The current time is handed to dumpBMF.
                blockManifest.dumpBMF(System.currentTimeMillis());
            }
            // Starts below any block number, so a first live block numbered 0 is not counted as
            // out of order.
            long previousBlockNumber = -1;
            numRecords = blockManifest.getNumRecords();
            for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                if (throttlerInstance != null) {
                    throttlerInstance.throttle();
                }
                BlockRecord record = blockManifest.getBlockRecordForRecordNum(recordNum);
                // Removed records count only as removed: they neither move previousBlockNumber nor
                // get their checksum checked.
                if (record.isRemoved()) {
                    numRemoved++;
                    continue;
                }
                // Counts equal numbers as well as falling ones: live blocks 5, 7, 7, 6 give two
                // out-of-order records, the second 7 and the 6.
                if (record.getBlockNumber() <= previousBlockNumber) {
                    numOutOfOrder++;
                }
                previousBlockNumber = record.getBlockNumber();
                // Reads each block back and recomputes its MD5 over the data buffer; a block that
                // cannot be read (null) counts as bad too.
                if (verifyChecksums && blockManifest instanceof MultiBlockArchive) {
                    BackupData data = ((MultiBlockArchive) blockManifest).getBackupData(record.getBlockNumber());
                    if (data == null || !data.getBackupChecksum().equals(MD5Digest.generateChecksum(data.getDataBuffer()))) {
                        numBadChecksums++;
                        log.warn("BMF-DIAG: bad block {} for guid={}", record.getBlockNumber(), guid);
                    }
                }
            }
            log.info("BMF-DIAG: guid={}, numRecords={}, numRemoved={}, numOutOfOrder={}, numBadChecksums={}, {}", guid,
                    numRecords, numRemoved, numOutOfOrder, numBadChecksums, blockManifest);
        } catch (IOException e) {
            log.warn("BMF-DIAG: failed for guid={}, {}", guid, e.toString());
        }
    }
}
