/*
 * Decodes the fixed-length leading part of a file manifest entry from a ByteBuffer. Fields are
 * read in a set order from the buffer's current position, and the entry's own byte offset is kept
 * alongside them.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.Version;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The fixed-length leading part of a file manifest entry.
 */
final class FixedPortion implements Serializable {

  private static final long serialVersionUID = 7894020576779233653L;

  /**
   * Offset of the entry in the data file, given by the caller rather than read from the buffer.
   */
  final long entryPosition;
  final FileId fileId;
  final FileId parentFileId;
  final byte fileType;
  final Version version;
  final long fhPosition;
  final int fhLength;
  final short encPathLen;

  /**
   * Reads in order: file id, parent file id, a type byte, a version, then file-history position
   * (long), history length (int) and encrypted path length (short). The buffer's position advances
   * past all of them.
   */
  FixedPortion(long entryPosition, ByteBuffer fixedBuf) {
    this.entryPosition = entryPosition;
    this.fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
    this.parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
    this.fileType = fixedBuf.get();
    this.version = new Version(fixedBuf);
    this.fhPosition = fixedBuf.getLong();
    this.fhLength = fixedBuf.getInt();
    this.encPathLen = fixedBuf.getShort();
  }

  /**
   * Any negative file-history position marks the entry removed.
   */
  boolean isRemoved() {
    return fhPosition <= -1L;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("FixedPortion[");
    buffer.append("entryPosition = ").append(entryPosition);
    buffer.append(", fileId = ").append(fileId);
    buffer.append(", parentFileId = ").append(parentFileId);
    buffer.append(", fileType = ").append(fileType);
    buffer.append(", version = ").append(version);
    buffer.append(", fhPosition = ").append(fhPosition);
    buffer.append(", fhLength = ").append(fhLength);
    buffer.append(", encPathLen = ").append(encPathLen);
    buffer.append("]");
    return buffer.toString();
  }

}
