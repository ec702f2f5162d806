/*
 * Gives the backup queue what it needs to compare file metadata with the last version in the
 * manifest: whether to compare at all, whether it changed, and the platform handler.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.os.metadata.IMetadataHandler;

import java.io.File;
import java.io.IOException;

/**
 * The backup queue's view of file metadata: whether to compare it, whether it changed since the version in the
 * manifest, and the platform's metadata handler.
 */
public interface IBackupMetadataUtility {

    /**
     * Lets the choice depend on whether the file is a directory.
     */
    boolean shouldCheckMetadata(MetadataConfig metadataConfig, boolean directory);

    /**
     * @param metadataBlockNum the metadata block of the last version (-1: it had none)
     * @param storedBlock gives that block from the source block manifest (null when it cannot be read)
     */
    boolean hasMetadataChanged(BackupCiphers ciphers, BackupId backupId, long metadataBlockNum, File file,
            SourceBlockSupplier storedBlock) throws Exception;

    IMetadataHandler getHandler();

    /**
     * Lets the caller defer the block read until the implementation needs it; the read may throw
     * IOException.
     */
    @FunctionalInterface
    interface SourceBlockSupplier {
        SourceBlock get() throws IOException;
    }
}
