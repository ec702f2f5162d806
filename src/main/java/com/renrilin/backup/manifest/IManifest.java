package com.renrilin.backup.manifest;

import com.renrilin.archive.Archive42File;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.io.path.FileId;

import java.io.File;
import java.io.IOException;

/**
 * Manifest interface to allow customers to know what they get to use.
 */
public interface IManifest {

    /**
     * Dumps the entire manifest to the console.
     *
     * @param start
     * 	- Start dumping entries from this backup session
     * @param decryptMetadataEntries
     * 	- Decrypt the metadata dump
     * @param archiveCiphers
     * 	- Ciphers required to decrypt input
     */
    @Deprecated
    void dump(long start, boolean decryptMetadataEntries, BackupCiphers archiveCiphers) throws IOException;

    /**
     * Dumps the entire manifest to the console.
     *
     * @param start
     * 	- Start dumping entries from this backup session
     * @param decryptMetadataEntries
     * 	- Decrypt the metadata dump
     * @param archiveCiphers
     * 	- Ciphers required to decrypt input
     * @param dumpLevel
     * 	- DumpLevel (METADATA, BLOCK_REFERENCES)
     */
    void dump(long start, boolean decryptMetadataEntries, BackupCiphers archiveCiphers,
        Archive42File.DumpLevel dumpLevel) throws IOException;

    /**
     * Dumps the entire manifest to the given file.
     *
     * @param archiveCiphers
     * 	- Ciphers required to decrypt input
     * @param dumpLevel
     * 	- DumpLevel (METADATA, BLOCK_REFERENCES)
     * @param targetLocation
     * 	- Location to directly write dump file
     */
    void dump(BackupCiphers archiveCiphers, Archive42File.DumpLevel dumpLevel, File targetLocation) throws IOException;

    /**
     * Generate an entry for each file in the manifest.
     *
     * @param handler
     * 	- Receives the generated entries
     * @param archiveKey
     * 	- Key required to decrypt input
     */
    long generateReportEntries(ArchiveMetadataEntryHandler handler, IArchiveKey archiveKey) throws IOException;

    /**
     * Get the sum of the approximate compress-to sizes of each of the active (not deleted) blocks in the
     * archive. This approximate size is actually calculated against the data blocks when the backup is performed.
     */
    long getTotalBackupLength() throws IOException;

    /**
     * Get the sum of the verification counts across all blocks in the archive.
     */
    long getBlockVerificationCount() throws IOException;

    /**
     * Get the contents of a file or directory.
     *
     * @param dir
     * 	- Whether this fileId is for a directory.
     * @param minSizeBytes
     * 	- Include all directories, and only files that take up at least this many bytes.
     * @param includeDeleted
     * 	- Whether deleted files/directories should be included.
     */
    FileContents getFileContentsSummary(FileId dir, long minSizeBytes, boolean includeDeleted, long maxResults,
        FileContents.ProgressCallback callback) throws IOException;

    /**
     * Check to see if we should start a metadata consistency check (and if one needs to be run).
     *
     * @param backup
     * 	- Whether we should start a metadata consistency check and run it.
     * @return True if the maintenance has been completed successfully.
     */
    boolean checkMetadataConsistency(boolean backup) throws IOException;

    /**
     * Whether maintenance must run before this manifest can be indexed.
     */
    boolean isMaintenanceRequiredForIndexing() throws IOException;
}
