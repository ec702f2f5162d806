/*
 * Decides whether a file's metadata changed since its last version by checksumming today's compare
 * bytes the way the stored metadata block was checksummed. It reads the stored block only when
 * both sides have metadata. A change is reported when the length or the strong checksum differs,
 * when the stored block is missing, or when metadata appears where there was none.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.os.metadata.IMetadataServices;

import java.io.File;

/**
 * Compares a file's metadata now with the metadata block of its last version: the metadata's compare bytes are
 * checksummed as the backup handler checksums the metadata block it saves (BackupHandlerSaveSpecialDataHelper), and
 * the metadata changed when that checksum or length differs from the stored block's.
 */
public class BackupMetadataUtility implements IBackupMetadataUtility {

    private final IMetadataServices metadataServices;

    public BackupMetadataUtility(IMetadataServices metadataServices) {
        this.metadataServices = metadataServices;
    }

    @Override
    public boolean shouldCheckMetadata(MetadataConfig metadataConfig, boolean directory) {
        // A null config means never check.
        return metadataConfig != null && metadataConfig.shouldCheck(directory);
    }

    @Override
    public boolean hasMetadataChanged(BackupCiphers ciphers, BackupId backupId, long metadataBlockNum, File file,
            SourceBlockSupplier storedBlock) throws Exception {
        // Read before anything else, because every case below depends on whether the file has
        // metadata now.
        byte[] bytes = metadataServices.getMetadataCompareBytes(file);
        // A negative block number means the last version had none, so having bytes now counts as a
        // change and having none does not.
        if (metadataBlockNum < 0) {
            // the last version had no metadata: changed when the file has some now
            return bytes != null;
        }
        // The last version had metadata and the file now has none; this is not reported as a
        // change.
        if (bytes == null) {
            return false;
        }
        // Read only here, so the source block manifest is not touched when an earlier case already
        // decided.
        SourceBlock block = storedBlock.get();
        if (block == null) {
            // A stored block that cannot be found counts as changed, so the metadata gets saved
            // again.
            return true;
        }
        // MD5 of the bytes, passed through the hash strategy with the set's ciphers and backup id,
        // so it matches how the stored block's checksum was made.
        MD5Value checksum = HashStrategyHandler.getSourceFileChecksum(MD5Digest.generateChecksum(bytes).array(),
                ciphers, backupId);
        // Length is compared first: for example, 40 stored bytes against 42 now is a change
        // whatever the checksums say.
        return block.getSourceLength() != bytes.length || !checksum.equals(block.getSourceStrongChecksum());
    }

    @Override
    public IMetadataHandler getHandler() {
        return metadataServices.getHandler();
    }
}
