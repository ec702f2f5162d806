package com.renrilin.backup.manifest.file;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.google.common.primitives.Longs;

import java.util.Arrays;

/**
 * Serialized as 24 bytes: 8 transformed versionTs bytes, then the file id in bytes 8 to 23.
 */
public class LegacyIndexingTodoListKey {
  private static final int LONG_BYTES = 8;
  // versionTs bytes followed by the file id bytes
  static final int SIZE = 24;

  public final long versionTs;
  public final FileId fileId;

  public LegacyIndexingTodoListKey(FileId fileId, long versionTs) {
    this.versionTs = versionTs;
    this.fileId = fileId;
  }

  static LegacyIndexingTodoListKey deserialize(ByteArray keyBytes) {
    // copyOfRange yields a copy, so decoding in place leaves keyBytes untouched.
    long versionTs = bytesToVersionTs(Arrays.copyOfRange(keyBytes.array(), 0, LONG_BYTES));
    FileId fileId = new FileId(Arrays.copyOfRange(keyBytes.array(), LONG_BYTES, SIZE));
    return new LegacyIndexingTodoListKey(fileId, versionTs);
  }

  ByteArray serialize() {
    return new ByteArray(new byte[][] {versionTsToBytes(this.versionTs), this.fileId.array()});
  }

  private static byte[] versionTsToBytes(long versionTs) {
    byte[] bytes = Longs.toByteArray(versionTs);
    // Modifies the array in place.
    translateVersionTsBytes(bytes);
    return bytes;
  }

  private static long bytesToVersionTs(byte[] bytes) {
    translateVersionTsBytes(bytes);
    return Longs.fromByteArray(bytes);
  }

  /**
   * Each byte b becomes 127 - b, with byte wraparound, e.g. 0x00 to 0x7F and 0x01 to 0x7E. Since
   * 127 - (127 - b) = b, the same method both encodes and decodes.
   */
  private static void translateVersionTsBytes(byte[] bytes) {
    // Translate the versionTs to byte[] in a way that preserves sort order such that higher versionTs are sorted to
    // the front of lexically sorted byte arrays (such as in the IndexingTodoList)
    // Note: for now we'll ignore all the negative or non-MILLIS Timestamps because they shouldn't exist!
    // By subtracting each byte from Byte.MAX_VALUE, we get reverse lexical ordered bytes
    for (int i = 0; i < LONG_BYTES; i++) {
      bytes[i] = (byte) (Byte.MAX_VALUE - bytes[i]);
    }
  }

  @Override
  public String toString() {
    return "LegacyIndexingTodoListKey [versionTs=" + versionTs + ", fileId=" + fileId + "]";
  }
}
