/*
 * Holds one file manifest entry in memory: its byte offset in the fmf, the secure file version it
 * records, the pointer to its history bytes and the length of its variable path structure. An
 * entry counts as removed when its history pointer has no history. toEntryByteBuffer lays out the
 * full record, while toChecksumByteBuffer lays out the same fields without the history pointer, so
 * the checksum form stays the same when only the pointer changes. setNewPosition moves the entry
 * and flags that its old record must be removed.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.FMFReportEntry;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public class FileManifestEntry {

    /**
     * The file manifest entry's byte position within the file manifest file (fmf).
     */
    long position;
    SecureFileVersion secureFileVersion;
    FileHistoryPointer fileHistoryPointer;
    // length of the variable path structure stored after the fixed portion
    private final short variablePathStructureLength;
    /**
     * Set only by setNewPosition; toString reports it under the label requiresNewRecord.
     */
    private boolean removeOldRecord;

    /**
     * @param fileHistoryPointer Will be valid after being written to the FileHistoryDataFile.
     */
    public FileManifestEntry(long position,
                             SecureFileVersion secureFileVersion,
                             FileHistoryPointer fileHistoryPointer,
                             short variablePathStructureLength) {
        this.position = position;
        this.secureFileVersion = secureFileVersion;
        this.fileHistoryPointer = fileHistoryPointer;
        this.variablePathStructureLength = variablePathStructureLength;
    }

    public FileId getFileId() {
        return secureFileVersion.getFileId();
    }

    public final boolean isRemoved() {
        return !fileHistoryPointer.hasHistory();
    }

    public final long getPosition() {
        return position;
    }

    /**
     * Moving an entry marks the record at its former offset for removal; nothing here clears the
     * flag again.
     */
    void setNewPosition(final long position) {
        this.position = position;
        removeOldRecord = true;
    }

    /**
     * Entries are stored back to back, so the next one starts after this entry's fixed portion and
     * path bytes; for an entry at 1000 with a 40-byte path structure, that is 1000 +
     * FIXED_PORTION_SIZE + 40.
     */
    final long getNextEntryPosition() {
        return position + FileManifest.FIXED_PORTION_SIZE + getVariablePathStructureLength();
    }

    public SecureFileVersion getSecureFileVersion() {
        return secureFileVersion;
    }

    public short getVariablePathStructureLength() {
        return variablePathStructureLength;
    }

    public final FileHistoryPointer getFileHistoryPointer() {
        return fileHistoryPointer;
    }

    boolean isRemoveOldRecord() {
        return removeOldRecord;
    }

    public void toChecksumByteBuffer(ByteBuffer buf, boolean includeEncPathTypeStruct) {
        toByteBuffer(buf, false, includeEncPathTypeStruct);
    }

    void toEntryByteBuffer(ByteBuffer buf) {
        toByteBuffer(buf, true, true);
    }

    /**
     * Layout: file id, parent id, type byte, version bytes, then for the entry form the history
     * position (long) and length (int), then a short path length followed by the path bytes.
     */
    private void toByteBuffer(ByteBuffer buf, boolean entry, boolean includeEncPathTypeStruct) {
        SecureBackupFile backupFile = secureFileVersion.getBackupFile();
        Version version = secureFileVersion.getVersion();
        FileId fileId = backupFile.getFileId();
        FileId parentFileId = backupFile.getParentFileId();
        // The flag picks the path structure that includes its type over the bare encrypted path
        // bytes.
        byte[] encPathStructure = includeEncPathTypeStruct ? backupFile.getEncPathTypeStructure() :
                backupFile.getEncPathBytes();

        // Clearing first makes the layout start at offset zero even when the caller reuses a
        // buffer.
        buf.clear();
        buf.put(fileId.array());
        buf.put(parentFileId.array());
        buf.put(backupFile.getFileType());
        version.toVersionBytes(buf);

        if (entry) {
            // A live entry that is its own parent is only logged at debug level; the record is
            // still written.
            if (!isRemoved() && fileId.equals(parentFileId)) {
                FileManifest.log.debug(
                        "Assertion checking {} doesn't equal {} for non-removed FileManifestEntry would have " +
                                "triggered here.",
                        parentFileId,
                        fileId);
            }
            buf.putLong(fileHistoryPointer.getFhPosition());
            buf.putInt(fileHistoryPointer.getFhLength());
        }
        buf.putShort((short) encPathStructure.length);
        buf.put(encPathStructure);
        // Flipping leaves position at zero and the limit at the end of the written bytes, ready to
        // be written out or digested.
        buf.flip();
    }

    @Override
    public final String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FileManifestRecord[");
        b.append("position = ").append(position);

        if (isRemoved()) {
            b.append(", REMOVED");
        }
        b.append(", secureFileVersion = ").append(secureFileVersion);
        b.append(", fileHistoryPointer = ").append(fileHistoryPointer);
        b.append(", variablePathStructureLength = ").append(variablePathStructureLength);
        b.append(", requiresNewRecord = ").append(removeOldRecord);
        b.append("]");
        return b.toString();
    }

    /**
     * Appends the history position and length, comma separated, after the version's own record
     * string.
     */
    public final String toFMFRecordString(BackupCiphers ciphers) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(secureFileVersion.toFMFRecordString(ciphers));
        buffer.append(",").append(fileHistoryPointer.getFhPosition());
        buffer.append(",").append(fileHistoryPointer.getFhLength());

        return buffer.toString();
    }

    final void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info,
                                   BackupCiphers ciphers) {
        secureFileVersion.populateReportEntry(info, ciphers);
        info.setFhPosition(fileHistoryPointer.getFhPosition());
        info.setFhLen(fileHistoryPointer.getFhLength());
    }

    /**
     * Uses the version passed in rather than reading it through the ciphers.
     */
    final void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info, Version version) {
        version.populateReportEntry(info);
        info.setFhPosition(fileHistoryPointer.getFhPosition());
        info.setFhLen(fileHistoryPointer.getFhLength());
    }
}
