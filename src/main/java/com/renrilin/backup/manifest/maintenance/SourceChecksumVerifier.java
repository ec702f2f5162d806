/*
 * Verifies a file version by rebuilding its per-block checksum digest and comparing it with the
 * one recorded in the version data. It feeds each block's source strong checksum, in block-list
 * order, into one MD5. Each checksum is taken from the caller's goodBlocks map when present and
 * otherwise read from the block archive. Anything with nothing to check returns true.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;

public class SourceChecksumVerifier {
    private static final Logger log = LoggerFactory.getLogger(SourceChecksumVerifier.class);

    private final Control control;

    public SourceChecksumVerifier(Control control) {
        super();
        this.control = control;
    }

    /**
     * Check if each block in the version checksums with the recorded sourceBlocksChecksum
     */
    public boolean verify(AgentManifest manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory, TLongObjectHashMap<byte[]> goodBlocks) throws IOException {
        boolean result = true;
        // Directories, versions without version data, and versions whose recorded checksum is null
        // or equal to MD5Value.NULL all pass without checking.
        if (backupFile.isDirectory() == false) {
            VersionData versionData = fileHistory.getVersionData(version.getTimestamp());
            if (versionData != null) {
                MD5Value sourceBlocksChecksum = versionData.getSourceBlocksChecksum();
                if (sourceBlocksChecksum != null && !ByteArray.equals(MD5Value.NULL, sourceBlocksChecksum.array())) {
                    MultiBlockArchive ba = manifest.getBlockArchive();
                    MD5Digest md5 = new MD5Digest();
                    long[] blockList = fileHistory.getBlockList(version.getTimestamp());
                    // A null or empty block list also passes, since no digest is compared.
                    if (blockList != null && blockList.length > 0) {
                        for (int i = 0; i < blockList.length; i++) {
                            long blockNumber = blockList[i];
                            control.check();
                            // The goodBlocks map, keyed by block number, avoids an archive lookup
                            // for blocks already known to be good.
                            byte[] blockStrongChecksum = goodBlocks.get(blockNumber);
                            if (blockStrongChecksum == null) {
                                BackupBlock block = ba.getBackupBlock(blockNumber);
                                // A block missing from the archive, or marked removed, fails the
                                // version and stops the loop before the digest comparison.
                                if (block == null || block.isRemoved()) {
                                    log.warn("SourceChecksumVerifier: Block NOT FOUND for blockNumber=" + blockNumber + ", " + backupFile + ", " + version);
                                    result = false;
                                    break;
                                }
                                blockStrongChecksum = block.getSourceStrongChecksum().array();
                            }
                            // Order matters: the digest runs over the concatenated checksums, so
                            // the same blocks in a different order give a different result.
                            md5.update(blockStrongChecksum);
                        }
                        if (result) {
                            result = ByteArray.equals(sourceBlocksChecksum.array(), md5.digest().array());
                        }
                    }
                }
            }
        }
        return result;
    }
}
