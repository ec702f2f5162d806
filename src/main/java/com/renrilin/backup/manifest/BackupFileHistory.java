/*
 * Writes and reads one manifest record that pairs a secure backup file with its serialized
 * history. toBytes writes the fixed fields, the path in either the bare or the cipher-carrying
 * form, an int length and the history bytes. The ByteBuffer constructor reads them back and always
 * splits the path into a cipher code and bare encrypted bytes through EncPathBytesHelper.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One file of an archive with its whole history, as the destination sends its file manifest to the source when
 * the source rebuilds its own: the secure backup file (its encrypted path with or without the cipher structure, as
 * the file manifest entry writes it), then the length of the file history's bytes and those bytes; length 0 is a
 * removed file, which has no history.
 */
public class BackupFileHistory {

    private final SecureBackupFile backupFile;
    private final FileHistory fileHistory;

    /**
     * @param fileHistory null for a removed file
     */
    public BackupFileHistory(SecureBackupFile backupFile, FileHistory fileHistory) {
        this.backupFile = backupFile;
        this.fileHistory = fileHistory;
    }

    /**
     * Reads what toBytes writes; the path's cipher comes from its structure (the older form is BLOWFISH_128).
     */
    public BackupFileHistory(ByteBuffer buf) throws Exception {
        final SecureBackupFile read = new SecureBackupFile(buf);
        // The path read here may be in either form, so it is split before the SecureBackupFile is
        // rebuilt with its cipher held apart.
        final EncPathBytesHelper.EncPathStructureElements path = EncPathBytesHelper.extract(read.getEncPathBytes());
        this.backupFile = new SecureBackupFile(read.getFileId(), read.getParentFileId(), read.getFileType(),
                path.encPathType, path.encPathBytes);
        final byte[] history = new byte[buf.getInt()];
        buf.get(history);
        // An empty history marks a removed file and gives null rather than an empty FileHistory.
        this.fileHistory = history.length > 0 ? new FileHistory(history) : null;
    }

    public SecureBackupFile getBackupFile() {
        return backupFile;
    }

    /**
     * @return the history, null for a removed file
     */
    public FileHistory getFileHistory() {
        return fileHistory;
    }

    /**
     * @param includeEncPathType whether the path carries its cipher (the newer form)
     */
    public byte[] toBytes(boolean includeEncPathType) throws IOException {
        final byte[] path = includeEncPathType ? backupFile.getEncPathTypeStructure() : backupFile.getEncPathBytes();
        final ByteBuffer history = fileHistory != null ? fileHistory.toBytes() : ByteBuffer.allocate(0);
        // Sized exactly: the fixed fields, the path, 4 bytes for the int length and the history; a
        // 40-byte path with a 100-byte history needs FIXED_SIZE + 144 bytes.
        final ByteBuffer buf = ByteBuffer.allocate(SecureBackupFile.FIXED_SIZE + path.length + 4 + history.remaining());
        // A temporary SecureBackupFile carries the chosen path form, so its own toBytes writes the
        // fixed fields and the path.
        new SecureBackupFile(backupFile.getFileId(), backupFile.getParentFileId(), backupFile.getFileType(), path)
                .toBytes(buf);
        buf.putInt(history.remaining());
        buf.put(history);
        return buf.array();
    }
}
