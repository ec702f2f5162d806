package com.renrilin.backup.manifest.file;

/**
 * Exception used by some FileManifest lower-level interface methods.
 */
public final class InvalidFileIdException extends Exception {

  /**
   * Checked, and not an IOException, so it must be declared or caught on its own.
   */
  public InvalidFileIdException(String str) {
    super(str);
  }
}
