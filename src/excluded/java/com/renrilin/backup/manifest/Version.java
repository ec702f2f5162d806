/*
 * Describes one stored version of a file: a version timestamp, the source file's modification
 * time, length, checksum and file-type byte. A version is built from a live file or a FileStat,
 * from explicit values, by copying, or by decoding a fixed 41-byte record. It is written back with
 * the toVersionBytes methods, or as a comma-separated text line. Decoding reads the fields in the
 * same order toVersionBytes writes them, so the two must change together. Versions sort by
 * timestamp, then by checksum, and a deletion is recorded by replacing the checksum with a
 * reserved sentinel value.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents a version of a file.
 */
public class Version implements Comparable<Version>, Serializable {

    private static final long serialVersionUID = -5949771809843897284L;
    /**
     * Reserved checksum that marks a version as a deletion; deleted() stores it and isDeleted()
     * tests for it by equality.
     */
    private static final MD5Value DELETED;
    static {
        DELETED = new MD5Value(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
    }

    /** Length of this record when put into bytes. */
    public static final int RECORD_LENGTH = 8 + 8 + 8 + 16 + 1;

    /** File version timestamp. */
    private long timestamp = -1;

    /** Last modified timestamp for the version source file. */
    private long sourceLastModified;

    /** Length of the source file. */
    private long sourceLength;

    /** The checksum of the source file. */
    private MD5Value sourceChecksum;
    /**
     * Raw file-type code as returned by FileStat; the isFile/isDirectory/isSymlink queries all
     * interpret it through FileStat.
     */
    private byte fileType;

    public Version(long timestamp, long sourceLastModified, long sourceLength, MD5Value sourceChecksum, byte fileType) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceLastModified;
        this.sourceLength = sourceLength;
        this.sourceChecksum = sourceChecksum;
        this.fileType = fileType;
    }

    /**
     * Reads modification time and type from the live file; the checksum is left null and must be
     * set later with setSourceChecksum.
     */
    public Version(long timestamp, File sourceFile) {
        this.timestamp = timestamp;
        this.sourceLastModified = sourceFile.lastModified();
        this.fileType = FileStat.getFileType(sourceFile);
        // Length is only meaningful for regular or resource files; for directories, symlinks and
        // other types sourceLength stays 0.
        if (FileStat.isFile(fileType) || FileStat.isResourceFile(fileType)) {
            this.sourceLength = sourceFile.length();
        }
    }

    /**
     * Same as the File-based constructor but takes its values from an already gathered FileStat,
     * so the file is not queried again.
     */
    public Version(long timestamp, FileStat fileStat) {
        this.timestamp = timestamp;
        this.sourceLastModified = fileStat.lastModified();
        this.fileType = fileStat.getFileType();
        if (fileStat.isFile() || fileStat.isResourceFile()) {
            this.sourceLength = fileStat.length();
        }
    }

    /**
     * Package-private constructor that sets only the timestamp, leaving length and modification
     * time 0, checksum null and type 0.
     */
    Version(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Copy constructor
     *
     * @param another
     */
    public Version(Version another) {
        this.timestamp = another.timestamp;
        this.sourceLastModified = another.sourceLastModified;
        this.sourceLength = another.sourceLength;
        this.sourceChecksum = another.sourceChecksum;
        this.fileType = another.fileType;
    }

    /**
     * Decodes a serialized record by wrapping the array and delegating through the ByteBuffer
     * constructor, which assumes format 1.
     */
    public Version(byte[] bytes) {
        this(ByteBuffer.wrap(bytes));
    }

    /**
     * Construct a version by reading data from the provided byte buffer
     * 
     * @param buf
     *            The buffer to retrieve the data from
     */
    public Version(ByteBuffer buf) {
        this(1, buf);
    }

    /**
     * Construct a version by reading data from the provided byte buffer
     * 
     * @param dataFormatVersion
     *            A number indicating the format version
     * @param buf
     *            The buffer to retrieve the data from
     */
    public Version(int dataFormatVersion, ByteBuffer buf) {
        // The read order (timestamp, last-modified, length, 16-byte checksum, type byte) mirrors
        // toVersionBytes and consumes exactly RECORD_LENGTH bytes from the buffer's current
        // position.
        this.timestamp = buf.getLong();
        this.sourceLastModified = buf.getLong();
        this.sourceLength = buf.getLong();
        this.sourceChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
        this.fileType = buf.get();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSourceLastModified(long sourceLastModified) {
        this.sourceLastModified = sourceLastModified;
    }

    public long getSourceLastModified() {
        return sourceLastModified;
    }

    public long getSourceLength() {
        return sourceLength;
    }

    public MD5Value getSourceChecksum() {
        return sourceChecksum;
    }

    public void setSourceChecksum(MD5Value sourceChecksum) {
        this.sourceChecksum = sourceChecksum;
    }

    /**
     * True only when the checksum equals the deletion sentinel; a version whose checksum has not
     * been set yet reports false.
     */
    public boolean isDeleted() {
        return this.is(sourceChecksum, DELETED);
    }

    /**
     * Null-tolerant equality check: a null value never matches, so callers need not guard against
     * unset checksums.
     */
    protected boolean is(MD5Value value, MD5Value type) {
        if (value == null) { return false; }
        return value.equals(type);
    }

    /**
     * Turns this version into a deletion marker: both timestamps become the deletion time, length
     * becomes 0 and the checksum becomes the sentinel.
     */
    public void deleted(long timestamp) {
        this.timestamp = timestamp;
        sourceChecksum = DELETED;
        sourceLength = 0L;
        sourceLastModified = timestamp;
    }

    public byte getFileType() {
        return fileType;
    }

    void setFileType(byte fileType) {
        this.fileType = fileType;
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

    /**
     * Orders by timestamp first, so a version at 5 sorts before one at 7 (result -1); only equal
     * timestamps fall through to the checksum comparison.
     */
    public int compareTo(Version another) {
        long tz1 = getTimestamp();
        long tz2 = another.getTimestamp();

        int compare = ((tz1 < tz2) ? -1 : ((tz1 == tz2) ? 0 : 1));
        if (compare == 0) {
            compare = getSourceChecksum().compareTo(another.getSourceChecksum());
        }

        return compare;
    }

    /**
     * Writes the 8+8+8+16+1 byte layout at the buffer's current position; the buffer needs at
     * least RECORD_LENGTH bytes remaining.
     */
    final void toVersionBytes(ByteBuffer buf) {
        buf.putLong(timestamp);
        buf.putLong(sourceLastModified);
        buf.putLong(sourceLength);
        buf.put(MD5Value.toNullBytes(sourceChecksum));
        buf.put(fileType);
    }

    public int toVersionBytesLength() {
        return RECORD_LENGTH;
    }

    /**
     * Allocates exactly RECORD_LENGTH (41) bytes so the backing array returned is the complete
     * record with no slack.
     */
    public final byte[] toVersionBytes() {
        ByteBuffer buf = ByteBuffer.allocate(RECORD_LENGTH);
        toVersionBytes(buf);
        return buf.array();
    }

    /**
     * Encodes each version into its own 41-byte array in iteration order; a null collection yields
     * an empty array rather than an exception.
     */
    public static Object[] toBytes(Collection<Version> versions) {
        Object[] byteArrays = new Object[versions == null ? 0 : versions.size()];

        if (versions != null) {
            int i = 0;
            for (Version version : versions) {
                byteArrays[i] = version.toVersionBytes();
                i++;
            }
        }

        return byteArrays;
    }

    /**
     * Inverse of toBytes: each element must be a byte[] holding one record, decoded as format 1
     * and appended in array order.
     */
    public static List<Version> fromBytes(Object[] byteArrays) {
        List<Version> versions = new ArrayList<Version>(byteArrays.length);
        fromBytesToTarget(byteArrays, versions);
    	return versions;
    }

    public static void fromBytesToTarget(Object[] byteArrays, Collection<Version> target) {
    	for (Object element : byteArrays) {
        	byte[] byteArray = (byte[])(byte[])element;
            target.add(new Version(byteArray));
    	}
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Version[");
        buffer.append("timestamp = ").append(timestamp);
        buffer.append(", sourceLastModified = ").append(sourceLastModified);
        buffer.append(", sourceLength = ").append(sourceLength);
        buffer.append(", sourceChecksum = ").append(sourceChecksum);
        buffer.append(", fileType = ").append(fileType);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Emits the same five fields as the binary record, in the same order, separated by commas.
     */
    public String toFMFRecordString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(timestamp);
        buffer.append(",").append(sourceLastModified);
        buffer.append(",").append(sourceLength);
        buffer.append(",").append(sourceChecksum);
        buffer.append(",").append(fileType);
        return buffer.toString();
    }
}
