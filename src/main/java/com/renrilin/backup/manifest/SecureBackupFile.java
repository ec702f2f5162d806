/*
 * Holds a file entry whose path is kept only in encrypted form, for the disk databases. It
 * serialises to a fixed header (file id, parent id, type byte, short path length) followed by the
 * encrypted path bytes, and the ByteBuffer constructor reads the same layout back. The decrypted
 * BackupFile is cached in a transient field. That field is set either when building from a
 * BackupFile or on the first toBackupFile call; until then getSourcePath returns null. Entries
 * order by file id, and static helpers turn collections into arrays of byte arrays and back.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.Blowfish448;
import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The backup database contains {@link SecureBackupFile}'s. {@link BackupFile} is intended to be used for more
 * quasi-"in memory" purposes (like queueing). This class is for disk-persisted purposes (like the backup/restore
 * databases).
 */
public class SecureBackupFile implements IBackupFile, Comparable<SecureBackupFile>, Serializable {

    private static final long serialVersionUID = -1133841568946205930L;

    private static final int FILE_ID_SIZE = 16; // MD5 byte size
    private static final int PARENT_FILE_ID_SIZE = 16; // MD5 byte size
    private static final int TYPE_SIZE = 1; // byte size
    private static final int PATH_BYTES_SIZE = 2; // short size

    /**
     * 16 + 16 + 1 + 2 = 35 bytes; an entry with a 40-byte encrypted path therefore has a
     * toBytesLength of 75.
     */
    public static final int FIXED_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + PATH_BYTES_SIZE;

    private FileId fileId;
    private final FileId parentFileId;
    private final byte fileType;
    private final byte[] encPathBytes; // variable length
    /**
     * Entries built by the four-argument and byte-array constructors keep this default, since the
     * serialised layout does not carry a cipher code.
     */
    private BackupCiphers.CipherCode encPathType = BackupCiphers.CipherCode.BLOWFISH_128;

    /**
     * Not serialised, so after Java deserialisation the path must be decrypted again through
     * toBackupFile.
     */
    private transient BackupFile backupFile;

    public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType, byte[] encPathBytes) {
        this.fileId = fileId;
        this.parentFileId = parentFileId;
        this.fileType = fileType;
        this.encPathBytes = encPathBytes;
    }

    public SecureBackupFile(FileId fileId, FileId parentFileId, byte fileType, BackupCiphers.CipherCode encPathType,
            byte[] encPathBytes) {
        this(fileId, parentFileId, fileType, encPathBytes);
        this.encPathType = encPathType;
    }

    /**
     * The backup file, its path decrypted with the cipher of its cipher code (cached as toBackupFile(CipherPair)).
     *
     * @throws CryptoException when the path does not decrypt
     */
    public synchronized BackupFile toBackupFile(BackupCiphers ciphers) throws CryptoException {
        // The first call decrypts with the cipher pair chosen by encPathType. Later calls return
        // the cached file whatever ciphers are passed, and the cache is shared with
        // toBackupFile(CipherPair).
        if (backupFile == null) {
            backupFile = new BackupFile(fileId, parentFileId, fileType,
                    Utf8.newString(ciphers.getCipherPair(encPathType).decrypt(encPathBytes)));
        }
        return backupFile;
    }

    public BackupCiphers.CipherCode getEncPathType() {
        return encPathType;
    }

    /** The cipher and the encrypted path, as the file manifest stores them (see EncPathBytesHelper). */
    public byte[] getEncPathTypeStructure() {
        return EncPathBytesHelper.build(encPathType, encPathBytes);
    }

    public int getEncPathTypeStructureLength() {
        // One byte beyond the encrypted path, for the cipher code; this must match the length of
        // what getEncPathTypeStructure builds.
        return 1 + encPathBytes.length;
    }

    public SecureBackupFile(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    public SecureBackupFile(ByteBuffer buf) {
        // Fields are read in the order toBytes writes them, starting at the buffer's current
        // position. The buffer is left positioned just past this entry, so consecutive entries can
        // be read in turn.
        fileId = new FileId(MD5Value.getMD5Bytes(buf));
        parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
        fileType = buf.get();
        short pathLen = buf.getShort();
        encPathBytes = new byte[pathLen];
        buf.get(encPathBytes);
    }

    /**
     * Create a SecureBackupFile from an existing BackupFile.
     * 
     * @param backupFile existing BackupFile.
     * @param cipher Blowfish encryption.
     */
    public SecureBackupFile(BackupFile backupFile, ICipherPair cipher) {
        super();
        try {
            // Caching the given file means getSourcePath works at once, with no decryption.
            this.backupFile = backupFile;
            this.fileId = backupFile.getFileId();
            this.parentFileId = backupFile.getParentFileId();
            this.fileType = backupFile.getFileType();
            // The path is encoded as UTF-8 before encryption; toBackupFile decodes it the same way
            // after decrypting.
            this.encPathBytes = cipher.encrypt(Utf8.getBytes(backupFile.getSourcePath()));
            // the stored cipher code must name the cipher the path was encrypted with
            this.encPathType = cipher instanceof Blowfish448 ? BackupCiphers.CipherCode.BLOWFISH_448 : this.encPathType;

        } catch (CryptoException e) {
            // Encryption failure surfaces as an unchecked exception, so callers of this
            // constructor need no catch.
            throw new DebugRuntimeException("BackupFileEntry(): CryptoException " + this + ", " + e, e);
        }
    }

    /**
     * Unlike the BackupCiphers overload, this one decrypts with the given pair whatever
     * encPathType says, and wraps a CryptoException in an unchecked exception.
     */
    public synchronized BackupFile toBackupFile(CipherPair cipher) {
        if (backupFile == null) {
            try {
                String sourcePath = Utf8.newString(cipher.decrypt(encPathBytes));
                backupFile = new BackupFile(fileId, parentFileId, fileType, sourcePath);
            } catch (CryptoException e) {
                throw new DebugRuntimeException("toBackupFile(): CryptoException " + this + ", " + e, e);
            }
        }
        return backupFile;
    }

    /**
     * @return the plain path when this file was built from or decrypted to a BackupFile, else null
     */
    public synchronized String getSourcePath() {
        return backupFile != null ? backupFile.getSourcePath() : null;
    }

    public FileId getFileId() {
        return fileId;
    }

    public FileId getParentFileId() {
        return parentFileId;
    }

    public byte getFileType() {
        return fileType;
    }

    public boolean isFile() {
        return FileStat.isFile(fileType);
    }

    public boolean isDirectory() {
        return FileStat.isDirectory(fileType);
    }

    public boolean isSymlink() {
        return FileStat.isSymlink(fileType);
    }

    public boolean isResourceFile() {
        return FileStat.isResourceFile(fileType);
    }

    public byte[] getEncPathBytes() {
        return encPathBytes;
    }

    public boolean isRemoved() {
        // A removed entry is marked by the REMOVED_FILE_ID id, not by a separate flag.
        return REMOVED_FILE_ID.equals(fileId);
    }

    public int toBytesLength() {
        return FIXED_SIZE + encPathBytes.length;
    }

    public byte[] toBytes() {
        // The buffer is sized exactly, so array() holds the record with no trailing bytes.
        ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
        toBytes(buf, encPathBytes);
        return buf.array();
    }

    public void toBytes(ByteBuffer buf) {
        // Writes at buf's current position; the caller must leave at least toBytesLength() bytes
        // of room.
        toBytes(buf, encPathBytes);

    }

    private void toBytes(ByteBuffer buf, byte[] encPathBytes) {
        // The length is written as a signed short, so this layout fits encrypted paths of at most
        // 32767 bytes.
        short pathLen = (short) encPathBytes.length;

        buf.put(fileId.array());
        buf.put(parentFileId.array());
        buf.put(fileType);
        buf.putShort(pathLen);
        buf.put(encPathBytes);

    }

    public int compareTo(SecureBackupFile another) {
        // Only the file id is compared, so two entries with the same id rank equal whatever their
        // parent, type or path.
        return getFileId().compareTo(another.getFileId());
    }

    public static Object[] toBytes(Collection<SecureBackupFile> backupFilesEntries) {
        // A null collection gives an empty array. Each element is a byte[] stored as Object.
        Object[] byteArrays = new Object[backupFilesEntries == null ? 0 : backupFilesEntries.size()];
        if (backupFilesEntries != null) {
            int i = 0;
            for (SecureBackupFile entry : backupFilesEntries) {
                byteArrays[i] = entry.toBytes();
                i++;
            }
        }
        return byteArrays;
    }

    public static List<SecureBackupFile> fromBytes(Object[] byteArrays) {
        // byteArrays must not be null, and each element must be a byte[] as produced by
        // toBytes(Collection).
        List<SecureBackupFile> backupFiles = new ArrayList<SecureBackupFile>(byteArrays.length);
        fromBytesToTarget(byteArrays, backupFiles);
        return backupFiles;
    }

    public static void fromBytesToTarget(Object[] byteArrays, Collection<SecureBackupFile> target) {
        for (Object element : byteArrays) {
            byte[] byteArray = (byte[]) element;
            target.add(new SecureBackupFile(byteArray));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SecureBackupFile[");
        sb.append(fileId);
        sb.append(", parent=").append(parentFileId);
        sb.append(", type=").append(fileType);
        sb.append(", encPathBytes.length=").append(encPathBytes != null ? encPathBytes.length : -1);
        sb.append("]");
        return sb.toString();
    }

    /**
     * @return file table record
     */
    public String toFMFRecordString() {
        // One comma-separated line; the path appears only as its encrypted length, or -1 when
        // there are no path bytes.
        StringBuffer buffer = new StringBuffer();
        buffer.append(fileId);
        buffer.append(",").append(parentFileId);
        buffer.append(",").append(fileType);
        buffer.append(",").append(encPathBytes != null ? encPathBytes.length : -1);
        return buffer.toString();
    } 
}
