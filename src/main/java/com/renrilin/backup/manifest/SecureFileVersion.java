/*
 * Keeps a file version with its path still encrypted and converts it between three forms: raw
 * bytes (toBytes and the ByteBuffer constructor, used by SecureFileVersionSet), protobuf messages
 * (toProtobuf and fromProtobuf), and comma-separated dump or report text. The byte form can be
 * written with or without the path's cipher structure, and readBackupFile accepts both, so a
 * reader need not know which form the writer chose. Decryption happens only in toFileVersion and
 * in the text forms; the text forms fall back to placeholder text when no ciphers are given or
 * decryption fails. Equality depends only on the file id and the version.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.io.path.FileId;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A version of a backed-up file whose path is encrypted: a SecureBackupFile and its Version. This is the form the
 * manifest stores and the messages carry; toFileVersion decrypts it.
 */
public class SecureFileVersion implements IFileVersion, Serializable, IProtobufSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final, so fromProtobuf can fill it on an object made by the empty constructor.
     */
    private SecureBackupFile backupFile;
    private Version version;

    /**
     * Empty, for fromProtobuf.
     */
    public SecureFileVersion() {
    }

    public SecureFileVersion(SecureBackupFile backupFile, Version version) {
        this.backupFile = backupFile;
        this.version = version;
    }

    /**
     * Encrypts the path of the file version with the given cipher.
     */
    public SecureFileVersion(FileVersion fileVersion, ICipherPair cipher) {
        // The path is encrypted once, here. The Version object of the given FileVersion is used as
        // it is, not copied.
        this(new SecureBackupFile(fileVersion.getBackupFile(), cipher), fileVersion.getVersion());
    }

    public SecureFileVersion(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Reads what toBytes writes: the secure backup file (its path with or without the cipher structure), then the
     * version record. The buffer is left just past the entry.
     */
    public SecureFileVersion(ByteBuffer buf) {
        // Order matters: the backup file comes first in the bytes, and Version(buf) starts reading
        // where readBackupFile stopped.
        this.backupFile = readBackupFile(buf);
        this.version = new Version(buf);
    }

    /** A secure backup file whose path comes with or without its cipher structure (the older form: 128-bit). */
    private static SecureBackupFile readBackupFile(ByteBuffer buf) {
        // The first read takes the path bytes as written. extract then separates any cipher
        // structure from them, and the file is rebuilt from the parts, so the older path-only form
        // and the newer form end up as the same kind of object.
        final SecureBackupFile read = new SecureBackupFile(buf);
        final EncPathBytesHelper.EncPathStructureElements path = EncPathBytesHelper.extract(read.getEncPathBytes());
        return new SecureBackupFile(read.getFileId(), read.getParentFileId(), read.getFileType(), path.encPathType,
                path.encPathBytes);
    }

    /** The secure backup file with its path's cipher structure in place of the path alone. */
    private static SecureBackupFile withPathStructure(SecureBackupFile file) {
        // Puts the encrypted path type structure where the plain encrypted path was, so that
        // toBytes writes the longer form.
        return new SecureBackupFile(file.getFileId(), file.getParentFileId(), file.getFileType(),
                file.getEncPathTypeStructure());
    }

    @Override
    public SecureBackupFile getBackupFile() {
        return backupFile;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public FileId getFileId() {
        return backupFile.getFileId();
    }

    public long getTimestamp() {
        return version.getTimestamp();
    }

    public long getSourceLength() {
        return version.getSourceLength();
    }

    public boolean isDirectory() {
        return backupFile.isDirectory();
    }

    public boolean isFile() {
        return backupFile.isFile();
    }

    /**
     * @return the file version with its path decrypted by the ciphers
     */
    public FileVersion toFileVersion(BackupCiphers ciphers) throws CryptoException {
        return new FileVersion(backupFile.toBackupFile(ciphers), version);
    }

    /**
     * @param includeEncPathTypeStruct whether the path is written with its cipher (the encrypted path type
     *            structure, one byte more) or alone, the older form (read as 128-bit)
     */
    public int toBytesLength(boolean includeEncPathTypeStruct) {
        // With the flag true, the length is the backup file's own length plus one byte plus the
        // version record's length. toBytes allocates exactly this size, so this method and the
        // writing code must agree.
        return backupFile.toBytesLength() + (includeEncPathTypeStruct ? 1 : 0) + version.toVersionBytesLength();
    }

    public byte[] toBytes(boolean includeEncPathTypeStruct) {
        // The buffer is allocated to the exact length, so array() returns the whole entry with no
        // slack.
        final ByteBuffer buf = ByteBuffer.allocate(toBytesLength(includeEncPathTypeStruct));
        toBytes(buf, includeEncPathTypeStruct);
        return buf.array();
    }

    public void toBytes(ByteBuffer buf, boolean includeEncPathTypeStruct) {
        if (includeEncPathTypeStruct) {
            // Writes a temporary copy; the stored backupFile keeps its own form.
            withPathStructure(backupFile).toBytes(buf);
        } else {
            backupFile.toBytes(buf);
        }
        // The version always follows the file, matching the order the ByteBuffer constructor
        // reads.
        version.toVersionBytes(buf);
    }

    /**
     * @return the file record and the version record, comma separated, the path left encrypted
     */
    public String toFMFRecordString() {
        return backupFile.toFMFRecordString() + "," + version.toFMFRecordString();
    }

    /**
     * @return as toFMFRecordString(), with the path (decrypted when the ciphers can) in place of its length: the
     *         columns of the file manifest dump's header
     */
    public String toFMFRecordString(BackupCiphers ciphers) {
        // The file id, parent id and type are written directly and the path comes from getPath, so
        // this form succeeds even when decryption does not.
        return backupFile.getFileId() + "," + backupFile.getParentFileId() + "," + backupFile.getFileType() + ","
                + getPath(ciphers) + "," + version.toFMFRecordString();
    }

    /**
     * Fills a report line with the version's fields, the file id and the path (decrypted when the ciphers can).
     */
    public void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info, BackupCiphers ciphers) {
        // The version's fields go in first; the file id and path are set afterwards and do not
        // depend on them.
        version.populateReportEntry(info);
        // String.valueOf turns a null id into the text null instead of throwing.
        info.setFileId(String.valueOf(getFileId())).setPath(getPath(ciphers));
    }

    private String getPath(BackupCiphers ciphers) {
        String path;
        // Without ciphers, the path is reported as the word encrypted.
        if (ciphers == null) {
            path = "encrypted";
        } else {
            try {
                // RuntimeException is caught along with CryptoException. One bad entry then puts
                // its error message in the path column instead of ending the whole dump or report.
                path = backupFile.toBackupFile(ciphers).getSourcePath();
            } catch (CryptoException | RuntimeException e) {
                path = "decrypt failed: " + e.getMessage();
            }
        }
        return path;
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Any other message type is refused here, before the cast below could fail.
        if (!(message instanceof LegacyStructure.SecureFileVersion)) {
            throw new ProtoException("Could not deserialize " + getClass().getName() + ". The incoming protobuf message is invalid.");
        }
        final LegacyStructure.SecureFileVersion proto = (LegacyStructure.SecureFileVersion) message;
        // Fields missing from the message are left as they were; on an object from the empty
        // constructor that means null.
        if (proto.hasSecureBackupFile()) {
            // Goes through readBackupFile, so messages holding either the old or the new path form
            // can be read.
            backupFile = readBackupFile(proto.getSecureBackupFile().asReadOnlyByteBuffer());
        }
        if (proto.hasVersion()) {
            version = new Version();
            version.fromProtobuf((Message) proto.getVersion());
        }
    }

    @Override
    public Message toProtobuf() {
        final LegacyStructure.SecureFileVersion.Builder builder = LegacyStructure.SecureFileVersion.newBuilder();
        if (backupFile != null) {
            // Always written with the path structure, whatever form the object was read in.
            builder.setSecureBackupFile(ByteString.copyFrom(withPathStructure(backupFile).toBytes()));
        }
        if (version != null) {
            builder.setVersion((LegacyStructure.Version) version.toProtobuf());
        }
        return builder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SecureFileVersion)) {
            return false;
        }
        final SecureFileVersion other = (SecureFileVersion) o;
        // Path and file type are not compared: two entries with the same file id and equal
        // versions are equal.
        return getFileId().equals(other.getFileId()) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        // Built from the same two parts as equals, so equal entries hash alike.
        return getFileId().hashCode() * 31 + version.hashCode();
    }

    @Override
    public String toString() {
        return "SecureFileVersion[backupFile=" + backupFile + ", version=" + version + "]";
    }
}
