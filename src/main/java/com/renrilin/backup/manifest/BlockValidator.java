/*
 * Validates backup blocks during compaction and counts duplicate source checksums across them.
 * validate first runs the duplicate check, then compares an MD5 of the block data with the stored
 * backup checksum, and only then, if a restore tool was set, test-restores the block to catch
 * source checksum, compression or crypto failures. addDupCandidate fills the checksum map that
 * checkForDup reads, so duplicates are found only against blocks registered earlier.
 * reportDupCheck runs after the blocks have been seen: it logs the total and may flag the archive
 * properties for manifest replacement.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.BlockRestoreChecksumTool;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressionIOException;
import com.renrilin.keys.ArchiveGuid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Validate a block's source and backup checksum, and count duplicate blocks seen during compaction.
 */
@PropertyContainer
public class BlockValidator implements IBlockValidator {
    private static final Logger log = LoggerFactory.getLogger(BlockValidator.class);

    /**
     * One digest instance is reused for every call and reset at the start of each checksum pass.
     */
    private final MD5Digest md5 = new MD5Digest();
    private final ArchiveGuid archiveGuid;
    private BlockRestoreChecksumTool<?> restoreTool;
    private final RestoreBlockHandler blockHandler = new RestoreBlockHandler(false, true);

    /**
     * Maps a source strong checksum to the block number last registered with it; a later add with
     * the same checksum replaces the number. It holds the BDF_DETECT_DUP_COUNT checksums used most
     * recently.
     */
    private final HashMap<MD5Value, Long> dupCheckHashes;
    private final boolean dupCheckEnabled;
    /**
     * Grows for the whole life of the instance and is never reset, so reportDupCheck reports the
     * total over every block validated.
     */
    long numDupsDetected = 0L;
    
    @Property(name = "c42.v1.bdf.detect.dup.enabled", defaultValue = "true", requiresRestart = false)
    @PropertyDescription("Whether to look for duplicate blocks during compaction")
    public static BooleanProperty BDF_DETECT_DUP_ENABLED = BooleanProperty.create();
    
    @Property(name = "c42.v1.bdf.detect.dup.count", defaultValue = "8192", requiresRestart = false)
    @PropertyDescription("How many recent blocks to hold in memory when checking for dups")
    public static IntProperty BDF_DETECT_DUP_COUNT = IntProperty.create();
    
    @Property(name = "c42.v1.bdf.dup.replace.enabled", defaultValue = "true", requiresRestart = false)
    @PropertyDescription("Whether to trigger manifest replacement when duplicate blocks are detected")
    public static BooleanProperty BDF_DUP_REPLACE_ENABLED = BooleanProperty.create();
    
    /**
     * Both the map size and the enabled flag are read once here, so changing those properties
     * later does not affect an existing validator.
     */
    public BlockValidator(ArchiveGuid archiveGuid) {
        this.archiveGuid = archiveGuid;
        this.dupCheckHashes = new SizedMap<MD5Value, Long>(BDF_DETECT_DUP_COUNT.getValue());
        dupCheckEnabled = (boolean) BDF_DETECT_DUP_ENABLED.getValue();
    }

    public void setRestoreTool(BlockRestoreChecksumTool<?> restoreTool) {
        this.restoreTool = restoreTool;
    }

    /**
     * Checks the block's backup checksum and, if a restore tool is set, restores the block to check its source
     * checksum.
     * 
     * @param backupData The object to test.
     * @return The validation result; OK if the block is good or could not be checked.
     * @throws IOException
     */
    @Override
    public IBlockValidator.Result validate(BackupData backupData) throws IOException {
        // Runs before the checksum tests, so a block that then fails validation has still been
        // counted as a duplicate.
        checkForDup(backupData.getBlockNumber(), backupData.getSourceStrongChecksum());

        // test the backup block's checksum.
        md5.reset();
        // The digest covers the whole backing array of the buffer, regardless of its current
        // position or limit.
        md5.update(backupData.getDataBuffer().array());
        boolean valid = ByteArray.equals(backupData.getBackupChecksum().array(), md5.digest().array());
        if (!valid) {
            return IBlockValidator.Result.BACKUP_CHECKSUM_FAILED;
        }
        
        // Test the source checksum if can build streaming restore path
        IBlockValidator.Result result = IBlockValidator.Result.OK;
        // With no restore tool, only the backup checksum is checked and the result stays OK.
        if (restoreTool != null) {
            ByteBuffer buf = backupData.getDataBuffer();
            // The trial restore can move the buffer position; the finally block puts it back so
            // later readers of this BackupData start where they did before.
            int originalPos = buf.position();
            try {
                // Try the restore algorithm and see if there are exceptions doing it
                restoreTool.restoreBackupData(backupData, blockHandler, false);
            }
            catch (BlockChecksumFailedException e) {
                log.info("BV:: BLOCK RESTORE CHECKSUM ERROR! " + e, new Object[0]);
                result = IBlockValidator.Result.SOURCE_CHECKSUM_FAILED;
            }
            catch (CompressionIOException e) {
                log.info("BV:: BLOCK RESTORE COMPRESSION ERROR! " + backupData + ", " + e, new Object[0]);
                result = IBlockValidator.Result.RESTORE_FAILED;
            }
            catch (CryptoException e) {
                log.info("BV:: BLOCK RESTORE CRYPTO ERROR! " + backupData + ", " + e, new Object[0]);
                result = IBlockValidator.Result.RESTORE_FAILED;
            }
            catch (Exception e) {
                // Any other failure is logged and the result stays OK, so a block is not rejected
                // just because the check itself could not be completed.
                final DebugException d =
                        new DebugException("Problem validating block data! " + backupData + ", " + e, e);
                log.warn(d.getMessage(), new Object[] { d });
            }
            finally {
                buf.position(originalPos);
            }
        }
        
        return result;
    }

    /**
     * A hit counts only when the checksum is mapped to a different block number. For example, if
     * checksum X was registered for block 5, then block 7 with X adds one, while block 5 with X
     * adds nothing.
     */
    void checkForDup(long blockNumber, MD5Value sourceStrongChecksum) {
        if (dupCheckEnabled) {
            Long cached = dupCheckHashes.get(sourceStrongChecksum);
            if (cached != null && cached.longValue() != blockNumber) {
                numDupsDetected++;
            }
        }
    }

    @Override
    public void addDupCandidate(BackupBlock block) {
        // Only blocks that exist are registered. Registration happens even when duplicate checking
        // is disabled, but then nothing reads the map.
        if (block.exists()) {
            dupCheckHashes.put(block.getSourceStrongChecksum(), block.getBlockNumber());
        }
    }

    @Override
    public void reportDupCheck(ITargetArchiveProperties props) {
        if (dupCheckEnabled) {
            if (numDupsDetected == 0L) {
                log.info("COMPACT:: BDF_DETECT_DUP FOUND NONE, archiveGuid={}", archiveGuid);
            }
            else {
                log.info("COMPACT:: BDF_DETECT_DUP FOUND numDups={}, archiveGuid={}", numDupsDetected, archiveGuid);
                // A null props still logs the count but skips the replacement request.
                if (props != null) {
                    setReplaceManifest(props);
                }
            }
        }
    }

    private void setReplaceManifest(ITargetArchiveProperties props) {
        if ((boolean) BDF_DUP_REPLACE_ENABLED.getValue()) {
            // Setting foundDups along with replaceManifest means a later report on the same
            // properties logs instead of requesting replacement again.
            if (props.isFoundDups()) {
                log.info("COMPACT:: foundDups=true, not setting replaceManifest, archiveGuid={}", archiveGuid);
            }
            else {
                log.info("COMPACT:: foundDups=false, setting replaceManifest, archiveGuid={}", archiveGuid);
                props.setReplaceManifest(true);
                props.setFoundDups(true);
            }
        }
        else {
            log.info("COMPACT:: DUP_REPLACE not enabled, not setting replaceManifest, archiveGuid={}", archiveGuid);
        }
    }

    /**
     * For unit tests
     * 
     * @return long
     */
    long getNumDupsDetected() {
        return this.numDupsDetected;
    }
}
