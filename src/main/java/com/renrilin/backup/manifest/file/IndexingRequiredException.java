/*
 * IOException subtype signalling that indexing is required, with or without a message.
 */
package com.renrilin.backup.manifest.file;

import java.io.IOException;

public class IndexingRequiredException extends IOException {
  public IndexingRequiredException() {
    super();
  }

  public IndexingRequiredException(String message) {
    super(message);
  }
}
