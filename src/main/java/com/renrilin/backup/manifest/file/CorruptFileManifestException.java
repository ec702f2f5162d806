package com.renrilin.backup.manifest.file;

import java.io.IOException;

/** This exception is thrown when the FileManifest is marked as corrupt. */
public final class CorruptFileManifestException extends IOException {

   /** Creates and {@link CorruptFileManifestException} with the specified message. */
	public CorruptFileManifestException(final String message) {
      // Subclassing IOException means handlers that only catch IOException still receive
      // corruption failures.
      super(message);
   }

   /** Creates and {@link CorruptFileManifestException} with the specified message and causing exception. */
	public CorruptFileManifestException(final String message, final Exception e) {
      super(message, e);
   }

}
