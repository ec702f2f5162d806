/*
 * Checks one file manifest entry of an agent manifest and repairs the manifest when a check fails.
 * verifyFileHistory runs first: it confirms the path decrypts, matches the entry checksum, rejects
 * an empty history and looks for duplicate versions, then returns the FileHistory that the caller
 * passes to verifyBlocks. verifyBlocks walks the history's distinct blocks through the shared
 * block procedure, then restores the newest version and steps back through older versions until
 * one passes. Repairs remove versions or the whole backup file, or commit transactions to the
 * manifest's log. The result objects tell the caller whether the file was truncated or versions
 * were removed.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.handler.BlockChecksumFailedException;
import com.renrilin.backup.handler.BlockRestoreChecksumTool;
import com.renrilin.backup.handler.RestoreBlockHandler;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.AgentManifest.RemoveBackupFileReason;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.file.FMFEntryBuffer;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.restore.RestorableBlock;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * One instance serves one entry; the flags and nullable collaborators given to the constructor
 * decide which checks run.
 */
public class ClientFileVerifier implements IFileVerifier {

    private static final Logger log = LoggerFactory.getLogger(ClientFileVerifier.class);
    /**
     * Prefix that msg puts in front of every log message.
     */
    private final String id;
    /**
     * When true, the duplicate, block, source checksum and restore checks are skipped, and any
     * file that loses versions through removeVersions is queued with resource.addForRetry.
     */
    private final boolean isSourceManifest;
    private final IClientArchiveV1MaintenanceResource resource;
    private final AgentManifest manifest;
    private final FileManifestEntry entry;
    private final FMFEntryBuffer entryBuffer;
    /**
     * Shared procedure whose good and bad block sets are reset for each file; null disables the
     * block walk and every version check in verifyBlocks.
     */
    private final ClientVerifyBlocksProcedure verifyBlocksProcedure;
    private final boolean verifySourceLength;
    private final boolean verifyRestore;
    /**
     * Supplies the ciphers for the path check and drives restores; null skips the path check and
     * all restore checks.
     */
    private final BlockRestoreChecksumTool<?> restoreTool;
    /**
     * Chooses the removal reason for a truncated file and is passed on when versions are removed.
     */
    private final boolean commitBadFiles;
    /**
     * Handed to every verifier and to the file history so that long checks can be stopped.
     */
    private final Control control;

    public ClientFileVerifier(String id, boolean isSourceManifest, IClientArchiveV1MaintenanceResource resource,
        AgentManifest manifest, FileManifestEntry entry, FMFEntryBuffer entryBuffer,
        ClientVerifyBlocksProcedure verifyBlocksProcedure, boolean verifySourceLength, boolean verifyRestore,
        BlockRestoreChecksumTool<?> restoreTool, boolean commitBadFiles, Control control) {
        this.id = id;
        this.isSourceManifest = isSourceManifest;
        this.resource = resource;
        this.manifest = manifest;
        this.entry = entry;
        this.entryBuffer = entryBuffer;
        this.verifyBlocksProcedure = verifyBlocksProcedure;
        this.verifySourceLength = verifySourceLength;
        this.verifyRestore = verifyRestore;
        this.restoreTool = restoreTool;
        this.commitBadFiles = commitBadFiles;
        this.control = control;
    }

    @Override
    public VerifyFileHistoryResult verifyFileHistory() throws Exception {
        VerifyFileHistoryResult result = new VerifyFileHistoryResult();
        FileManifest fm = manifest.getFileManifest();
        SecureFileVersion svf = entry.getSecureFileVersion();

        // make sure we can decrypt the file path
        if (restoreTool != null) {
            try {
                // Only the thrown CryptoException matters here; the decrypted path itself is
                // discarded.
                svf.getBackupFile().toBackupFile(restoreTool.getCiphers());
            } catch (CryptoException e) {
                // could not decrypt the file path; remove file and entry
                log.warn(msg("FAILED to decrypt file path. Truncating " + svf.getBackupFile() + ", " + e), new Object[0]);
                // The path failure removes the whole backup file, not just one version, since no
                // version of it can be restored.
                manifest.removeBackupFile(svf.getBackupFile().getFileId(), RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
                result.setTruncated(true);
                return result;
            }
        }

        FileHistory fileHistory;
        try {
            // The entry may have been removed by another step after it was read; that case is
            // reported as truncated without removing it a second time.
            fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
        } catch (FileManifestEntryRemovedException e) {
            // already removed
            log.warn(msg("Bad FMF entry was removed while verifying, already truncated - entry=" + entry), new Object[0]);
            result.setTruncated(true);
            return result;
        }

        MD5Value fileManifestEntryChecksum = fileHistory.getFileManifestEntryChecksum();
        // A null stored checksum means the history holds none, so the entry checksum check is
        // skipped entirely.
        if (!MD5Value.isNull(fileManifestEntryChecksum)) {
            // verify entry checksum
            boolean checksumsMatch = true;
            // The buffer comes from the shared entry buffer and is overwritten by each
            // serialization of the entry.
            ByteBuffer buf = entryBuffer.getWriteBuf(entry);
            entry.toChecksumByteBuffer(buf, true);
            byte[] checksum = MD5Digest.generateChecksum(buf).array();
            checksumsMatch = fileManifestEntryChecksum.equals(new MD5Value(checksum));
            // if checksums didn't match, retry with the alternate checksum form
            if (!checksumsMatch) {
                // Clearing resets position and limit so the second form is written from the start
                // of the buffer instead of after the first one.
                buf.clear();
                entry.toChecksumByteBuffer(buf, false);
                checksum = MD5Digest.generateChecksum(buf).array();
                checksumsMatch = fileManifestEntryChecksum.equals(new MD5Value(checksum));
            }
            // The file is removed only when neither form matches; the logged checksum is the one
            // from the second form.
            if (!checksumsMatch) {
                log.warn(msg("Truncating a backup file that failed its entry checksum " + svf.getBackupFile()
                    + ", fileManifestEntryChecksum=" + fileManifestEntryChecksum + ", checksum=" + new MD5Value(checksum)), new Object[0]);
                manifest.removeBackupFile(svf.getBackupFile().getFileId(), RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
                result.setTruncated(true);
                return result;
            }
        }

        // A history with no versions has nothing to restore, so the file is removed.
        if (fileHistory.getNumVersions() == 0) {
            log.warn(msg("Truncating a backup file that has an empty file history " + svf.getBackupFile()), new Object[0]);
            manifest.removeBackupFile(svf.getBackupFile().getFileId(), RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
            result.setTruncated(true);
            return result;
        }

        // duplicate versions are not caught by verifyRestore, which verifies the most recent version
        fileHistory.setControl(this.control);
        // The result is marked only when the duplicate was confirmed not to restore; an
        // unconfirmed duplicate still commits a refresh but leaves versionsRemoved false.
        boolean dupConfirmed = checkForDuplicateVersions(svf.getBackupFile(), fileHistory);
        if (dupConfirmed) {
            result.setVersionsRemoved(true);
        }

        // The caller is expected to pass this history into verifyBlocks.
        result.setFileHistory(fileHistory);
        return result;
    }

    /**
     * Check for duplicate versions. If a duplicate version is found that does not restore (or cannot be checked), a
     * file refresh is committed.
     * 
     * @return Returns <code>true</code> if confirmed that the duplicate version fails to restore.
     */
    private boolean checkForDuplicateVersions(SecureBackupFile backupFile, FileHistory fileHistory) throws IOException {
        // Source manifests never run the duplicate check and always get false.
        if (!isSourceManifest) {
            FileHistory.DuplicateVersionResult dupResult = fileHistory.getDuplicateVersionDatas();
            // A null result is treated the same as a history without duplicates.
            if (dupResult != null && dupResult.hasDuplicate()) {
                boolean confirmedFailedToRestore = false;
                Version duplicateVersion = dupResult.getDuplicateVersion();
                // check if the version can still restore, otherwise commit a file refresh to fix
                if (restoreTool != null) {
                    RestoreVerifier verifier = new RestoreVerifier(control, restoreTool);
                    // A plain handler checking both checksums; unlike VerifyRestoreHandler it
                    // commits no BlockRemoved transaction when a block fails.
                    RestoreBlockHandler blockHandler = new RestoreBlockHandler(true, true);
                    boolean ok = verifier.verify(manifest, backupFile, duplicateVersion, fileHistory, blockHandler);
                    if (ok) {
                        // the duplicate version can restore, nothing to do
                        log.info(msg("Duplicate version restored successfully, skip. " + backupFile + ", duplicateVersion=" + duplicateVersion), new Object[0]);
                        return false;
                    }
                    log.info(msg("Confirmed that duplicate version fails to restore " + backupFile + ", duplicateVersion=" + duplicateVersion), new Object[0]);
                    confirmedFailedToRestore = true;
                } else {
                    log.info(msg("Unable to confirm that duplicate version fails to restore, no restore tool "
                        + backupFile + ", duplicateVersion=" + duplicateVersion), new Object[0]);
                }
                // The refresh is committed both when the duplicate was confirmed to fail and when
                // no restore tool was available to check it.
                manifest.getTxLog().commitTransaction(new FileRefresh(System.currentTimeMillis(), backupFile.getFileId()));
                // False in the unconfirmed case, so the caller does not report removed versions
                // even though a refresh was committed.
                return confirmedFailedToRestore;
            }
        }
        return false;
    }

    /**
     * Verify the blocks for each version. This will get the latest version and run the backup through various checks.
     * The status flag for whether versions were removed is also set, so the caller knows whether the distinct block
     * numbers had to be recalculated.
     */
    @Override
    public VerifyBlocksResult verifyBlocks(FileHistory fileHistory, boolean isNoBlocksVerifyMetadata) throws Exception {
        VerifyBlocksResult result = new VerifyBlocksResult();
        SecureFileVersion svf = entry.getSecureFileVersion();

        // Metadata blocks are excluded; a null set means the history had bad blocks and the helper
        // has already removed the file.
        TLongHashSet blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
        if (blockNumbers == null) {
            // already truncated
            result.setTruncated(true);
            return result;
        }

        // Every check below needs a block manifest that is not a source, a procedure and at least
        // one block; otherwise the set is returned as computed.
        if (!isSourceManifest && verifyBlocksProcedure != null && blockNumbers.size() > 0) {
            // go through each block to check for bad blocks
            verifyBlocksProcedure.resetMyBlocks(true, blockNumbers.size(), null);
            blockNumbers.forEach(verifyBlocksProcedure);
            // A failure the procedure recorded during the walk is rethrown here and ends
            // verification of this file.
            if (verifyBlocksProcedure.getException() != null) {
                throw verifyBlocksProcedure.getException();
            }
            // This is the procedure's own set, which is later cleared and reused for a single
            // block that fails to restore.
            TLongHashSet myBadBlocks = verifyBlocksProcedure.getMyBadBlocks();
            if (myBadBlocks.size() > 0) {
                // Removes every version that uses a bad block, or the whole file; a truncated file
                // needs no further checks.
                processBadBlocks(result, svf, fileHistory, myBadBlocks);
                if (result.isTruncated()) {
                    return result;
                }
            }

            Version lastVersion;
            // v1 handler: restore and verify checksum of the most recent version
            // some versions may have been dropped by the time we get here
            int numVersions = fileHistory.getNumVersions();
            SecureBackupFile backupFile = svf.getBackupFile();
            // Read after the bad-block removal so the newest surviving version is tried first.
            lastVersion = fileHistory.getLastVersionData();
            // restore with source length verification
            boolean ok;
            // The source length check runs once, on the newest version only; when it fails that
            // version is removed and the loop below is skipped.
            ok = verifySourceLength(manifest, backupFile, lastVersion, fileHistory);
            if (ok) {
                int count = 0;
                do {
                    // source checksum verifier
                    TLongObjectHashMap<byte[]> goodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
                    // The good blocks gathered by the block walk are handed to the source checksum
                    // verifier for this version.
                    ok = verifySourceChecksum(manifest, backupFile, lastVersion, fileHistory, goodBlocks);
                    // restore verifier
                    if (ok) {
                        // The restore runs only after the source checksum passed; each failing
                        // verifier has already removed the version it checked.
                        VerifyRestoreHandler restoreHandler = verifyRestore(manifest, backupFile, lastVersion, fileHistory);
                        ok = restoreHandler.ok;
                        // if verify restore couldn't restore a particular block, remove the versions using it
                        if (!ok && restoreHandler.removedBlockNumber != null) {
                            // The failing block is counted, then it alone becomes the bad set, so
                            // processBadBlocks removes every other version that also uses it.
                            result.incrementNumBadBlocks();
                            myBadBlocks.clear();
                            myBadBlocks.add(restoreHandler.removedBlockNumber);
                            processBadBlocks(result, svf, fileHistory, myBadBlocks);
                            if (result.isTruncated()) {
                                return result;
                            }
                        }
                    }
                    if (!ok) {
                        result.setVersionsRemoved(true);
                        // The previous version is kept to detect a removal that did not change the
                        // newest version.
                        Version prev = lastVersion;
                        // keep trying version after version until we pass or bottom out
                        lastVersion = fileHistory.getLastVersionData();
                        // no more valid versions
                        if (lastVersion == null) {
                            // remove the file, nothing else to do
                            log.warn(msg("Truncating a backup file that has no restorable versions " + backupFile + ", count=" + count), new Object[0]);
                            manifest.removeBackupFile(backupFile.getFileId(), RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
                            result.setTruncated(true);
                            return result;
                        }
                        // An unchanged timestamp means the removal had no effect, so the loop
                        // stops instead of retrying the same version forever.
                        if (prev.getTimestamp() == lastVersion.getTimestamp()) {
                            // the last version did not change, stop trying
                            lastVersion = null;
                        }
                    }
                    // Example: with three versions t1, t2, t3 and t3 failing its restore, t3 is
                    // removed and the next pass retries t2 with the source checksum and restore
                    // checks only; numVersions is 3, so there are at most four passes.
                    count++;
                    // keep trying versions
                } while (!ok && lastVersion != null && count <= numVersions); //count check just an extra safety
            }
        }
        // need to re-calculate block numbers in order to verify all blocks
        if (result.isVersionsRemoved()) {
            // After any removal the set is recomputed so that the distinct blocks cover only the
            // surviving versions.
            blockNumbers = getDistinctBlockNumbers(manifest, fileHistory, svf.getFileId(), false);
        }
        result.setDistinctBlocks(blockNumbers);
        return result;
    }

    /**
     * Every call marks the result: truncated when the whole file went, otherwise versions removed,
     * even if no version used the given blocks.
     */
    private void processBadBlocks(VerifyBlocksResult result, SecureFileVersion svf, FileHistory fileHistory,
        TLongHashSet myBadBlocks) throws IOException {
        boolean truncated = removeBadVersions(manifest, svf.getBackupFile(), fileHistory, myBadBlocks);
        if (truncated) {
            result.setTruncated(true);
        } else {
            result.setVersionsRemoved(true);
        }
    }

    /**
     * Returns true without checking when source length checks are off; on failure the given
     * version is removed before returning.
     */
    private boolean verifySourceLength(AgentManifest manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory) throws Exception {
        boolean ok = true;
        if (verifySourceLength) {
            // verify source lengths
            SourceLengthVerifier verifier = new SourceLengthVerifier(control);
            ok = verifier.verify(manifest, backupFile, version, fileHistory);
            if (!ok) {
                // block source lengths don't match, remove the latest version
                log.info(msg("verifySourceLength(): Removing latest version because block src lengths don't match " + backupFile + ", " + version), new Object[0]);
                manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
            }
        }
        return ok;
    }

    /**
     * Runs under the same conditions as the block walk; on failure the given version is removed.
     */
    private boolean verifySourceChecksum(AgentManifest manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory, TLongObjectHashMap<byte[]> goodBlocks) throws IOException {
        boolean ok = true;
        if (!isSourceManifest && verifyBlocksProcedure != null) {
            SourceChecksumVerifier verifier = new SourceChecksumVerifier(control);
            ok = verifier.verify(manifest, backupFile, version, fileHistory, goodBlocks);
            if (!ok) {
                // the data doesn't match the original source; remove the version
                log.warn(msg("verifySourceChecksum(): Removing version because source blocks checksum failed " + backupFile + ", " + version), new Object[0]);
                manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
            }
        }
        return ok;
    }

    /**
     * The handler is created even when restores are off, so the caller then sees ok as true and no
     * removed block.
     */
    private VerifyRestoreHandler verifyRestore(AgentManifest manifest, SecureBackupFile backupFile, Version version, FileHistory fileHistory) throws IOException {
        VerifyRestoreHandler handler = new VerifyRestoreHandler(true, true);
        if (!isSourceManifest && verifyRestore && restoreTool != null) {
            RestoreVerifier verifier = new RestoreVerifier(control, restoreTool);
            handler.ok = verifier.verify(manifest, backupFile, version, fileHistory, handler);
            if (!handler.ok) {
                // verify failed restore
                log.warn(msg("verifyRestore(): Removing version because file checksum failed " + backupFile + ", " + version), new Object[0]);
                manifest.removeVersion(backupFile, version.getTimestamp(), fileHistory, true);
            }
        }
        return handler;
    }

    /**
     * A null set signals bad blocks in the history; the file is removed here and the caller must
     * treat null as already truncated.
     */
    private TLongHashSet getDistinctBlockNumbers(AgentManifest manifest, FileHistory fileHistory, FileId fileId,
        boolean includeMetadata) throws IOException {
        TLongHashSet blockNumbers = fileHistory.getDistinctBlockNumbers(includeMetadata);
        if (blockNumbers == null) {
            log.warn(msg("Truncating a backup file that has bad blocks in the file history fileId=" + fileId), new Object[0]);
            manifest.removeBackupFile(fileId, RemoveBackupFileReason.DELETE_FMF_AND_WRITE_REMOVED);
        }
        return blockNumbers;
    }

    /**
     * An empty bad set does nothing; a null version list from the lookup means the whole file must
     * go, and an empty list means no version uses the blocks.
     */
    private boolean removeBadVersions(AgentManifest manifest, SecureBackupFile backupFile, FileHistory fileHistory,
        TLongHashSet badBlocks) throws IOException {
        boolean truncated = false;
        if (!badBlocks.isEmpty()) {
            // Started before the lookup so that the lookup time appears in the log.
            Stopwatch st = new Stopwatch();
            List<VersionData> versions = fileHistory.getVersionDatasWithBadBlocks(badBlocks);
            if (versions == null || versions.size() > 0) {
                String preMsg = "BAD BLOCKS #badBlocks=" + badBlocks.size();
                truncated = removeVersions(manifest, backupFile, fileHistory, versions == null ? null : versions, false, st, preMsg);
            }
        }
        return truncated;
    }

    /**
     * A null list truncates the whole file, a non-empty list removes just those versions, and an
     * empty list does nothing and returns false.
     */
    private boolean removeVersions(AgentManifest manifest, SecureBackupFile backupFile, FileHistory fileHistory,
        List<VersionData> toRemove, boolean reverseOrder, Stopwatch st, String preMsg) throws IOException {
        boolean truncated = false;
        if (toRemove == null || toRemove.size() > 0) {
            boolean truncate = toRemove == null;
            // always log the removal so that removed versions can be audited
            String msg = preMsg + ", truncate=" + truncate + ", lookup.time(ms)=" + st.getElapsed()
                + (toRemove != null ? ", #toRemove=" + toRemove.size() : "")
                + ", fileId=" + backupFile.getFileId() + ", " + backupFile + ", " + fileHistory
                + (commitBadFiles ? ", commitBadFiles=" + commitBadFiles : "");
            if (truncate) {
                truncated = true;
                // With commitBadFiles the removal also writes a truncated record; otherwise only
                // the entry is deleted.
                manifest.removeBackupFile(backupFile.getFileId(), commitBadFiles ? RemoveBackupFileReason.DELETE_FMF_AND_WRITE_TRUNCATED : RemoveBackupFileReason.JUST_DELETE_FMF);
                log.warn(msg("File truncated overall.time(ms)=" + st.stop() + ", " + msg), new Object[0]);
            } else {
                manifest.removeVersions(backupFile, fileHistory, toRemove, reverseOrder, commitBadFiles);
                log.info(msg("Version(s) removed overall.time(ms)=" + st.stop() + ", " + msg + ", FH after=" + fileHistory), new Object[0]);
            }
            if (isSourceManifest) {
                try {
                    // A CryptoException while queueing the retry is only logged and does not undo
                    // the removal.
                    resource.addForRetry(backupFile);
                } catch (CryptoException e) {
                    log.warn(msg("CryptoException adding file for retry " + backupFile + ", " + e), new Object[0]);
                }
            }
        }
        return truncated;
    }

    private String msg(String s) {
        // The id is joined to the text with no separator, so the id carries its own spacing.
        return id + s;
    }

    /**
     * Records the block that failed during a restore; each failure hook commits a BlockRemoved
     * transaction, then hands the failure to the base handler.
     */
    private final class VerifyRestoreHandler extends RestoreBlockHandler {
        private boolean ok = true;
        /**
         * Holds the last block that failed, or null when none did; verifyBlocks uses it to remove
         * every version sharing that block.
         */
        private Long removedBlockNumber;

        public VerifyRestoreHandler(boolean validateBackupChecksum, boolean validateSourceChecksum) {
            super(validateBackupChecksum, validateSourceChecksum);
        }

        @Override
        public void backupBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) throws BlockChecksumFailedException {
            // The block is recorded before the base handler, which may throw
            // BlockChecksumFailedException and end the restore.
            removeBlock(backupData, "Backup Checksum Failed");
            super.backupBlockChecksumFailed(backupData, checksum);
        }

        @Override
        public void sourceBlockChecksumFailed(RestorableBlock backupData, MD5Value checksum) throws BlockChecksumFailedException {
            removeBlock(backupData, "Source Checksum Failed");
            super.sourceBlockChecksumFailed(backupData, checksum);
        }

        @Override
        public void restoreDecryptFailed(RestorableBlock backupData, CryptoException e) {
            removeBlock(backupData, "Decrypt Failed");
            super.restoreDecryptFailed(backupData, e);
        }

        @Override
        public void restoreInflateFailed(RestorableBlock backupData, CompressionIOException e) {
            removeBlock(backupData, "Inflate Failed");
            super.restoreInflateFailed(backupData, e);
        }

        /**
         * A failed commit is only logged; the block number is still recorded, so the caller still
         * removes the versions that use it.
         */
        private void removeBlock(RestorableBlock backupData, String reason) {
            try {
                log.warn(msg("Removing block that failed to restore for reason=" + reason + ", " + backupData), new Object[0]);
                manifest.getTxLog().commitTransaction(new BlockRemoved(System.currentTimeMillis(), backupData.getBlockNumber()));
            } catch (IOException e) {
                DebugException d = new DebugException(msg("Failure removing block " + backupData + ", " + e), e);
                log.warn(d.getMessage(), new Object[]{d});
            }
            removedBlockNumber = backupData.getBlockNumber();
        }

    }

}
