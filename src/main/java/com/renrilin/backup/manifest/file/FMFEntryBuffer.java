package com.renrilin.backup.manifest.file;

import java.nio.ByteBuffer;

public final class FMFEntryBuffer {

   /* Initial size; grown in getWriteBuf when an entry needs more room. */
   private ByteBuffer writeBuf = ByteBuffer.allocate(FileManifest.FIXED_PORTION_SIZE + 2048);

   /**
    * Returns the write buffer which is used to write file manifest entries to disk.
    */
   public ByteBuffer getWriteBuf(final FileManifestEntry entry) {
   	/* May need to resize buffer if it is too small. */
      final int variableLen = entry.getSecureFileVersion().getBackupFile().getEncPathTypeStructureLength();
      // An entry is an 88-byte fixed part plus the encrypted path structure. For example, a
      // 40-byte path needs 128 bytes.
      final int lenNeeded = FileManifest.FIXED_PORTION_SIZE + variableLen;
      // The buffer only grows and never shrinks; old contents are not copied over.
      if (lenNeeded > writeBuf.capacity()) {
         writeBuf = ByteBuffer.allocate(lenNeeded);
      }
      return writeBuf;
   }
}
