/*
 * Holds the file id and file manifest entry checksum common to every file history, and parses the
 * header in front of the version records. A subclass hands the stored bytes to init or
 * initVersion0, whichever format it expects. Each one inflates the whole buffer and fills both
 * fields. It then returns the format version with the inflated buffer positioned at the first
 * version record, where the subclass goes on to read the versions.
 */
package com.renrilin.backup.manifest;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.path.FileId;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The part of a file history that is not its versions: the file id and the checksum of the file manifest entry it
 * belongs to, and the reading of the serialized header. The serialized form is zlib-compressed. Format 2 starts with
 * the magic 4242, the format version (short), the file id (16 bytes) and the entry checksum (16 bytes); format 0 has
 * only the file id. The version records follow.
 */
public abstract class AFileHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final short MAGIC = 4242;

    private FileId fileId;
    private MD5Value fileManifestEntryChecksum;

    protected AFileHistory() {
    }

    protected AFileHistory(FileId fileId) {
        this.fileId = fileId;
    }

    /**
     * Reads the header of the current format.
     *
     * @return the format version and the buffer positioned at the first version record
     */
    protected Init init(byte[] dataBuffer) throws IOException {
        final ByteBuffer buf = CompressUtility.inflate(ByteBuffer.wrap(dataBuffer));
        // Fields are read in their stored order, each taking bytes from buf: magic, format
        // version, file id, then checksum; reading them in another order would misalign every
        // field after.
        final short magic = buf.getShort();
        if (magic != MAGIC) {
            // Any first short other than 4242 throws IllegalStateException before either field is
            // changed.
            throw new IllegalStateException("Not a file history, magic=" + magic);
        }
        final short dataFormatVersion = buf.getShort();
        this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
        this.fileManifestEntryChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
        return new Init(dataFormatVersion, buf);
    }

    /**
     * Reads the header of format 0: the file id only.
     */
    protected Init initVersion0(byte[] dataBuffer) throws IOException {
        final ByteBuffer buf = CompressUtility.inflate(ByteBuffer.wrap(dataBuffer));
        this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
        // Format 0 carries no checksum, so the field is set to null even when it held a value
        // before.
        this.fileManifestEntryChecksum = null;
        // 0 is supplied here because format 0 has no version field in its bytes.
        return new Init(0, buf);
    }

    public FileId getFileId() {
        return fileId;
    }

    public MD5Value getFileManifestEntryChecksum() {
        return fileManifestEntryChecksum;
    }

    public void setFileManifestEntryChecksum(MD5Value fileManifestEntryChecksum) {
        this.fileManifestEntryChecksum = fileManifestEntryChecksum;
    }

    @Override
    public String toString() {
        return "fileId = " + fileId + ", fileManifestEntryChecksum = " + fileManifestEntryChecksum;
    }

    /**
     * A serialized history after its header: the format version and the buffer at the first version record.
     */
    protected static final class Init {
        final int dataFormatVersion;
        final ByteBuffer buf;

        Init(int dataFormatVersion, ByteBuffer buf) {
            this.dataFormatVersion = dataFormatVersion;
            this.buf = buf;
        }
    }
}
