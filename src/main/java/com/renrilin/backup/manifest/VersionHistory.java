/*
 * Reads a file's stored history once, in the constructor: it inflates the bytes, checks the header
 * and decodes VersionData records until the bytes run out. Afterwards it answers lookups by
 * timestamp over that list. getClosestVersion picks the latest version not after a given time,
 * getClosestNonDeletedVersion does the same while skipping deletions, and
 * getClosestVersionWithUpdatedLength combines the two so a deletion can show the size the file had
 * before it. Every decoding failure surfaces as CompressionIOException, so callers handle a single
 * checked exception.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.CompressUtility;
import com.renrilin.io.CompressionIOException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The versions of one file read from its stored file history (the zlib-compressed form FileHistory.toBytes writes:
 * magic 4242, format version, file id, checksum, then the VersionData records), without the block lists. Versions
 * are kept in the stored order, oldest first.
 */
public class VersionHistory {

    private static final short MAGIC = 4242;
    /**
     * A fixed header length: records start at this offset whatever the format version.
     */
    private static final int HEADER_SIZE = 36;

    private final List<Version> versions = new ArrayList<Version>();

    /**
     * @param compressedHistory a stored file history
     * @throws CompressionIOException when the bytes do not inflate or do not hold a file history
     */
    public VersionHistory(byte[] compressedHistory) throws CompressionIOException {
        final ByteBuffer buf = CompressUtility.inflate(ByteBuffer.wrap(compressedHistory));
        // The length is checked first, and || stops there, so a short buffer is refused without
        // reading past its end.
        if (buf.remaining() < HEADER_SIZE || buf.getShort() != MAGIC) {
            throw new CompressionIOException("Not a file history", null);
        }
        final int dataFormatVersion = buf.getShort();
        // Jumps past the rest of the header to the first record; the file id and checksum are not
        // kept.
        buf.position(HEADER_SIZE);
        try {
            // Records fill the rest of the buffer. Each VersionData read advances the buffer, so
            // the loop ends exactly at the end unless a record is cut short.
            while (buf.hasRemaining()) {
                versions.add(new VersionData(dataFormatVersion, buf));
            }
        } catch (MaxBlockInfoLengthExceededException | RuntimeException e) {
            // A truncated record surfaces as a runtime buffer exception. It is caught here
            // together with the block info error, so callers see one checked exception.
            throw new CompressionIOException("Invalid file history", e);
        }
    }

    /**
     * @return a copy of all versions, deleted ones included
     */
    public List<Version> getAllVersions() {
        return new ArrayList<Version>(versions);
    }

    /**
     * @return the version with exactly this timestamp, or null
     */
    public Version getVersion(long timestamp) {
        for (Version version : versions) {
            // Only exact matches count. When several versions share a timestamp, the first in
            // stored order is returned.
            if (version.getTimestamp() == timestamp) {
                return version;
            }
        }
        return null;
    }

    /**
     * @return the latest version at or before the timestamp (timestamp 0: the latest version, as the manifest takes
     *         0 everywhere), or null when there is none
     */
    public Version getClosestVersion(long timestamp) {
        if (timestamp == 0) {
            // Makes a timestamp of 0 pass the <= test for every version.
            timestamp = Long.MAX_VALUE;
        }
        Version closest = null;
        for (Version version : versions) {
            // The >= test lets a later version with an equal timestamp replace an earlier one, so
            // ties go to the last one stored. For example, with versions at 10, 20 and 30,
            // timestamp 25 gives the version at 20.
            if (version.getTimestamp() <= timestamp
                    && (closest == null || version.getTimestamp() >= closest.getTimestamp())) {
                closest = version;
            }
        }
        return closest;
    }

    /**
     * @return the latest version at or before the timestamp that is not a deletion, or null
     */
    public Version getClosestNonDeletedVersion(long timestamp) {
        // Unlike getClosestVersion, 0 is not treated as the latest: with timestamp 0, only
        // versions at or before 0 qualify.
        Version closest = null;
        for (Version version : versions) {
            if (!version.isDeleted() && version.getTimestamp() <= timestamp
                    && (closest == null || version.getTimestamp() >= closest.getTimestamp())) {
                closest = version;
            }
        }
        return closest;
    }

    /**
     * A deletion has length 0. For a deletion this returns a copy of it that carries the length of the last version
     * before it that was not a deletion; any other version is returned as it is.
     *
     * @return the closest version at or before the timestamp (see getClosestVersion), or null
     */
    public Version getClosestVersionWithUpdatedLength(long timestamp) {
        final Version closest = getClosestVersion(timestamp);
        if (closest == null || !closest.isDeleted()) {
            return closest;
        }
        // Works on a copy, so the stored deletion keeps its zero length.
        final Version copy = new Version(closest);
        // Searching at the deletion's own time finds the last earlier version that held data,
        // because the deletion itself is skipped as deleted. For example, a 500-byte version at 10
        // and a deletion at 20, asked for at 25, give a copy of the deletion with length 500.
        final Version lastNonDeleted = getClosestNonDeletedVersion(closest.getTimestamp());
        // If every earlier version is a deletion, the copy keeps its zero length.
        if (lastNonDeleted != null) {
            copy.updateSourceLength(lastNonDeleted.getSourceLength());
        }
        return copy;
    }

    /**
     * @return the sum of the source lengths of all versions
     */
    public long getTotalSourceSize() {
        long size = 0;
        for (Version version : versions) {
            // Every stored version counts, so a file saved three times at 100 bytes each reports
            // 300.
            size += version.getSourceLength();
        }
        return size;
    }

    @Override
    public String toString() {
        return "VersionHistory[numVersions=" + versions.size() + "]";
    }
}
