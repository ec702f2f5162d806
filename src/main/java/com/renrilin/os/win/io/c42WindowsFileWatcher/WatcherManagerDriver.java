/*
 * Binds static native methods to a native file-watcher library through JNA the first time the
 * class is initialized. The static block picks the library name by JVM architecture, loads the
 * library and registers this class's native declarations against it. The Pointer returned by
 * MakeWatcher is the handle the other three calls take.
 */
package com.renrilin.os.win.io.c42WindowsFileWatcher;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.WString;

public class WatcherManagerDriver {
  private static final Logger log = LoggerFactory.getLogger(WatcherManagerDriver.class, "WatcherManagerDriver::");

  static {
    log.info("Initializing WatcherManagerDriver");
    String libraryName = getLibraryName();
    log.info("Loading WatcherManagerDriver driver library: '{}'", libraryName);
    NativeLibrary library = NativeLibrary.getInstance(libraryName);
    log.info("Library loaded: {}", library != null);

    // Register must come after the library is loaded, since it maps each native method declared
    // here to the export of the same name in that library.
    Native.register(WatcherManagerDriver.class, library);
    log.info("Registered WatcherManagerDriver");
  }

  /**
   * A 64-bit JVM gets the library with the 64 suffix and any other JVM gets the plain name.
   */
  public static String getLibraryName() {
    if (SystemProperties.isArch64bit())
      return "c42WindowsFileWatcher64";
    else
      return "c42WindowsFileWatcher";
  }

  public static native Pointer MakeWatcher(int numberOfElements, IWatcherManager.file_event_callback callback);

  public static native void TerminateAndFree(Pointer watcher);

  public static native void StartWatchingDirectory(Pointer watcher, WString path, boolean watchChildren, int mask);

  public static native void StopWatchingDirectory(Pointer watcher, WString path);
}
