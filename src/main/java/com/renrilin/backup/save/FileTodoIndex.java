package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;

/**
 * One file to do in a backup set's file todo set: the file, what to do with it (save, mark deleted, refresh its
 * metadata, remove it from the archive), whether it is new, and its length and last modified time.
 * <p>
 * Record (toBytes): new-file flag, state, source length, source last modified, file id, parent file id, type, path
 * length (short) and the UTF-8 path; the todo set reads it back field by field.
 */
public class FileTodoIndex {

    /**
     * What is to be done with the file; the byte is stored in the todo set record.
     */
    public enum State {
        /**
         * Each constant's byte is what toBytes writes and fromState reads back, so a constant's
         * byte must never change once records exist.
         */
        SAVE((byte) 0),
        DELETED((byte) 1),
        REFRESH((byte) 2),
        REMOVED((byte) 3);

        private final byte state;

        State(byte state) {
            this.state = state;
        }

        public byte getState() {
            return state;
        }

        /**
         * Finds the constant by a linear scan over the four values; any byte outside 0 to 3 throws
         * rather than returning null.
         */
        public static State fromState(byte state) {
            for (State s : values()) {
                if (s.state == state) {
                    return s;
                }
            }
            throw new IllegalArgumentException("No FileTodoIndex.State " + state);
        }
    }

    private final BackupFile backupFile;
    private final boolean newFile;
    private final State state;
    /**
     * For DELETED and REMOVED entries this is 0, and it is part of the compare key.
     */
    private final long sourceLength;
    /**
     * For REFRESH and REMOVED entries this is 0, and it is part of the compare key.
     */
    private final long sourceLastMod;

    public FileTodoIndex(BackupFile backupFile, boolean newFile, State state, long sourceLength, long sourceLastMod) {
        this.backupFile = backupFile;
        this.newFile = newFile;
        this.state = state;
        this.sourceLength = sourceLength;
        this.sourceLastMod = sourceLastMod;
    }

    /** A file to save. */
    public static FileTodoIndex newIndex(BackupFile backupFile, boolean newFile, long sourceLength,
            long sourceLastMod) {
        return new FileTodoIndex(backupFile, newFile, State.SAVE, sourceLength, sourceLastMod);
    }

    /** A file found deleted; it keeps the last modified time of its last version. */
    public static FileTodoIndex newDeletedIndex(BackupFile backupFile, long sourceLastMod) {
        // Length is 0, so a deleted file sorts only by its last modified time and then its file
        // id.
        return new FileTodoIndex(backupFile, false, State.DELETED, 0, sourceLastMod);
    }

    /** A file whose metadata is to be sent again. */
    public static FileTodoIndex newRefreshIndex(BackupFile backupFile, long sourceLength) {
        // Last modified is 0, so refresh entries sort ahead of every entry with a positive time,
        // ordered by their length.
        return new FileTodoIndex(backupFile, false, State.REFRESH, sourceLength, 0);
    }

    /** A file no longer selected, to remove from the archive. */
    public static FileTodoIndex newRemovedIndex(BackupFile backupFile) {
        // Both length and time are 0, so removed entries share the lowest time and length and
        // differ only by the first 4 bytes of the file id.
        return new FileTodoIndex(backupFile, false, State.REMOVED, 0, 0);
    }

    /**
     * The key that orders the todo set (20 bytes, the todo set's key index): last modified time, length, each
     * big-endian, then the first 4 bytes of the file id.
     */
    public static ByteArray getCompareKey(long sourceLastMod, long sourceLength, FileId fileId) {
        // ByteBuffer writes big-endian by default, so for non-negative values the key bytes
        // compared as unsigned follow numeric order; for example time 1000 and length 5 give bytes
        // 0 to 7 as 00 00 00 00 00 00 03 E8 and bytes 8 to 15 ending in 05.
        final ByteBuffer buf = ByteBuffer.allocate(8 + 8 + 4);
        buf.putLong(sourceLastMod);
        buf.putLong(sourceLength);
        // Only 4 bytes of the id are taken, so two files with equal time and length can share a
        // key; an id array shorter than 4 throws IndexOutOfBoundsException.
        buf.put(fileId.array(), 0, 4);
        return ByteArray.wrap(buf.array());
    }

    public ByteArray getCompareKey() {
        return getCompareKey(sourceLastMod, sourceLength, getFileId());
    }

    public void toBytes(ByteBuffer buf) {
        final byte[] pathBytes = com.renrilin.utils.Utf8.getBytes(backupFile.getSourcePath());
        buf.put(com.renrilin.io.Byte.fromBoolean(newFile));
        buf.put(state.getState());
        buf.putLong(sourceLength);
        buf.putLong(sourceLastMod);
        buf.put(backupFile.getFileId().array());
        buf.put(backupFile.getParentFileId().array());
        buf.put(backupFile.getFileType());
        // The path length goes first as a short, so the reader knows how many UTF-8 bytes follow.
        buf.putShort((short) pathBytes.length);
        buf.put(pathBytes);
    }

    public BackupFile getBackupFile() {
        return backupFile;
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public boolean isNewFile() {
        return newFile;
    }

    public boolean isDirectory() {
        return backupFile.isDirectory();
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public long getSourceLastMod() {
        return sourceLastMod;
    }

    public boolean isStateSave() {
        return state == State.SAVE;
    }

    public boolean isStateDeleted() {
        return state == State.DELETED;
    }

    public boolean isStateRefresh() {
        return state == State.REFRESH;
    }

    public boolean isStateRemoved() {
        return state == State.REMOVED;
    }

    @Override
    public String toString() {
        return "FileTodoIndex[" + state + ", newFile=" + newFile + ", sourceLength=" + sourceLength
                + ", sourceLastMod=" + sourceLastMod + ", " + backupFile + "]";
    }
}
