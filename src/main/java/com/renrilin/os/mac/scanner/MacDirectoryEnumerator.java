/*
 * Wraps a native macOS directory enumerator so callers can pull entries one at a time, from the
 * directory alone or from its whole subtree, as chosen at creation. Each fetch first passes
 * through the throttler. It then asks the native handle for the next relative path, decodes it as
 * UTF-8, frees the native string and resolves the path against the root. The native handle is
 * shared state released by close, which callers must invoke when done; a cleaner is also
 * registered on the instance.
 */
package com.renrilin.os.mac.scanner;

import com.renrilin.io.FileUtilityService;
import com.renrilin.jna.mac.MacDirectoryEnumeratorLib;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.CleanerSupport;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByteByReference;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 Use to iterate over a directory and, optionally, its subtree.
 */
@CleanupObligation
public class MacDirectoryEnumerator implements AutoCloseable
{
  private final static Logger log = LoggerFactory.getLogger(MacDirectoryEnumerator.class);

  private final File rootPath;

  /**
   * Native handle created in the constructor and set to null by close, which is how close avoids
   * freeing it twice.
   */
  private MacDirectoryEnumeratorLib.C42DirectoryEnumerator directoryEnumerator;
  private final IThrottlerInstance throttlerInstance;

  private final Cleaner.Cleanable cleanable;

  protected FileUtilityService fileUtilityService = new FileUtilityService();

  public MacDirectoryEnumerator(final File directory, final boolean deepEnumeration, final IThrottlerInstance throttlerInstance) throws IOException
  {
    this(directory, SystemProperties.getOs(), deepEnumeration, throttlerInstance);
  }

  /**
   * Package-private constructor that takes the OS explicitly.
   */
  MacDirectoryEnumerator(final File directory, final Os os, final boolean deepEnumeration, final IThrottlerInstance throttlerInstance)
      throws IOException
  {
    // The OS is checked before any native call, so other platforms fail with an
    // IllegalArgumentException rather than in the native layer.
    if (!os.equals(Os.Macintosh))
    {
      throw new IllegalArgumentException("This enumerator is only supported on macOS");
    }
    this.rootPath = Objects.requireNonNull(directory);
    this.throttlerInstance = Objects.requireNonNull(throttlerInstance);
    // The native API takes the recursion choice as a byte: true becomes 1 and false becomes 0.
    this.directoryEnumerator = MacDirectoryEnumeratorLib.c42_directory_enumerator_create(directory.getAbsolutePath(),
        (byte)(deepEnumeration ? 1 : 0));
    if (directoryEnumerator == null)
    {
      throw new IOException("Unable to create directory enumerator at path=" + directory);
    }
    // Registered only after the handle is known to be non-null, so a failed construction throws
    // before any cleaner exists.
    this.cleanable = CleanerSupport.registerCloseable(this);
  }

  /**
   Returns the next file from the enumerator, or null when there are no more entries.
   <p>
   This method is not synchronized, so if concurrent access across calls to this method is needed, access to this method
   should be synchronized externally.
   </p>
   */
  public File getNextFile()
  {
    // Throttling happens on every call, including the final one that finds no more entries.
    throttlerInstance.throttle();

    final Pointer ptr = MacDirectoryEnumeratorLib.c42_directory_enumerator_get_next_path(directoryEnumerator);
    // A null pointer marks the end of the enumeration; nothing was allocated, so nothing is freed.
    if (ptr == null)
    {
      return null;
    }

    try
    {
      final String relativePath = ptr.getString(0L, StandardCharsets.UTF_8.name());
      // A failed decode looks to the caller the same as the end of data, but the finally block
      // still frees the pointer.
      if (relativePath == null)
      {
        log.warn("Unable to convert pointer={} to string for enumerator at path={}", ptr, this.rootPath);
        return null;
      }
      // Paths come back relative to the root, so the root is joined with a slash; for root
      // /Users/a and relative path docs/x.txt this yields /Users/a/docs/x.txt.
      return fileUtilityService.newFile(rootPath + "/" + relativePath);
    }
    finally
    {
      // Free the pointer to the C string
      Native.free(Pointer.nativeValue(ptr));
    }
  }

  public DirectoryEnumeratorResult getNextResult()
  {
    throttlerInstance.throttle();

    // The native call sets the directory flag for the returned path
    final ByteByReference isDirPtr = new ByteByReference();
    // Same flow as getNextFile, but the native call also writes into isDirPtr whether the entry is
    // a directory.
    final Pointer ptr = MacDirectoryEnumeratorLib.c42_directory_enumerator_get_next_path_with_dir_flag(directoryEnumerator, isDirPtr);
    if (ptr == null)
    {
      return null;
    }

    try
    {
      final String relativePath = ptr.getString(0L, StandardCharsets.UTF_8.name());
      if (relativePath == null)
      {
        log.warn("Unable to convert pointer={} to string for enumerator at path={}", ptr, this.rootPath);
        return null;
      }
      final File file = fileUtilityService.newFile(rootPath + "/" + relativePath);
      // Any non-zero byte counts as a directory.
      final boolean isDirectory = isDirPtr.getValue() != 0;
      return new DirectoryEnumeratorResult(file, isDirectory);
    }
    finally
    {
      // Free the pointer to the C string
      Native.free(Pointer.nativeValue(ptr));
    }
  }

  @DischargesObligation
  @Override
  public void close()
  {
    if (directoryEnumerator != null)
    {
      MacDirectoryEnumeratorLib.c42_directory_enumerator_free(directoryEnumerator);
      directoryEnumerator = null;
    }
    // Runs even when the handle was already freed; Cleanable.clean runs its action at most once,
    // so repeated close calls do not run it again.
    this.cleanable.clean();
  }
}
