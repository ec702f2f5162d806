/*
 * Implements the watcher contract on top of an IWatcherManager. The constructor creates a single
 * native watcher handle and passes itself as the event callback. addPath and removePath forward
 * start and stop requests with that handle, and they keep a set of watched paths for
 * case-insensitive duplicate checks. Native events arrive in apply, which wraps each one as a
 * FileSystemEvent and hands it to every registered listener while holding the listener set's lock.
 * terminate releases the handle, and a shutdown hook calls it at JVM exit if nothing else has.
 */
package com.renrilin.os.win.io.winpack;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.win.io.c42WindowsFileWatcher.IWatcherManager;
import com.renrilin.os.win.io.c42WindowsFileWatcher.WatcherManager;
import com.jniwrapper.win32.io.FileInfo;
import com.jniwrapper.win32.io.FileSystemEvent;
import com.jniwrapper.win32.io.FileSystemEventListener;
import com.jniwrapper.win32.io.FileSystemException;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class WinNTOverlappedFileSystemWatcher implements IAsyncFileSystemWatcher, IWatcherManager.file_event_callback {
  private static final Logger log = LoggerFactory.getLogger(WinNTOverlappedFileSystemWatcher.class);

  private final Set<File> watchedPaths;
  private final AtomicBoolean terminated;
  private final Pointer nativeFileWatcher;
  private final WatcherOptions options;
  private final Set<FileSystemEventListener> fileSystemListeners;
  private final IWatcherManager watcherManager;

  public WinNTOverlappedFileSystemWatcher(int defaultQueueSize, WatcherOptions options) {
    this(new WatcherManager(), defaultQueueSize, options);
  }

  public WinNTOverlappedFileSystemWatcher(IWatcherManager watcherManager, int defaultQueueSize,
                                          WatcherOptions options) {
    this.watcherManager = watcherManager;
    this.watchedPaths = new HashSet<File>();
    this.terminated = new AtomicBoolean(false);
    // The handle is created once here and every later native call shares it; because the field is
    // final, a terminated watcher cannot get a new handle.
    this.nativeFileWatcher = this.watcherManager.MakeWatcher(defaultQueueSize, this);
    this.options = options;
    this.fileSystemListeners = new HashSet<FileSystemEventListener>();
    // The hook keeps a reference to this watcher until JVM exit and releases the native watcher
    // then unless terminate already ran; a FileSystemException is logged rather than rethrown.
    Runtime.getRuntime().addShutdownHook(
        new Thread(
            () -> {
              if (!isTerminated())
                try {
                  terminate();
                } catch (FileSystemException e) {
                  log.error("", e);
                }
            },
            "WinNTOverlappedFileSystemWatcher.terminate")
    );
  }

  public void apply(WinDef.DWORD action, WString filePath) {
    log.trace("Received file event. action={}, path={}", action.intValue(), filePath);

    FileSystemEvent event = makeFileSystemEvent(action, filePath);
    // Listeners run on the thread that delivered the callback while the set's lock is held, so add
    // or remove calls from other threads wait until the loop ends.
    synchronized (this.fileSystemListeners) {
      for (FileSystemEventListener listener : this.fileSystemListeners) {
        listener.handle(event);
      }
    }
  }

  private FileSystemEvent makeFileSystemEvent(WinDef.DWORD action, WString filePath) {
    // The callback supplies only an action and a path, so the three numeric FileInfo fields are
    // set to 0.
    FileInfo info = new FileInfo(filePath.toString(), 0L, 0L, 0L);
    return new FileSystemEvent(this, action.intValue(), info);
  }


  public synchronized boolean addPath(File fullPath, boolean recursive) {
    if (this.terminated.get())
      return false;

    // Paths are compared by absolute path ignoring case, so C:\Data and c:\data count as the same,
    // and the call returns true without a second native start.
    if (this.watchedPaths.stream().anyMatch(item -> fullPath.getAbsolutePath().equalsIgnoreCase(item.getAbsolutePath())))
      return true;

    this.watchedPaths.add(fullPath);
    this.watcherManager.StartWatchingDirectory(this.nativeFileWatcher,
        new WString(fullPath.getAbsolutePath()),
        recursive,
        (int) this.options.getFlags());
    return true;
  }

  public synchronized boolean removePath(File fullPath) {
    if (this.terminated.get())
      return false;

    // A path that matches nothing still returns true, so removing an unwatched path counts as
    // success.
    if (!this.watchedPaths.stream().anyMatch(item -> fullPath.getAbsolutePath().equalsIgnoreCase(item.getAbsolutePath())))
      return true;

    this.watcherManager.StopWatchingDirectory(this.nativeFileWatcher, new WString(fullPath.getAbsolutePath()));
    this.watchedPaths.remove(fullPath);
    return true;
  }

  /**
   * This method is not synchronized. It copies the set and calls removePath on each entry, and
   * each of those calls takes the lock. It returns false only if some removePath returned false,
   * which happens when terminate runs partway through.
   */
  public boolean removeAllWatchedPaths() {
    if (this.terminated.get())
      return false;

    boolean allRemoved = true;
    Set<File> currentWatchedPaths = new HashSet<File>(watchedPaths);
    for (File path : currentWatchedPaths) {
      if (!removePath(path))
        allRemoved = false;
    }
    return allRemoved;
  }

  /**
   * A second call returns false. The flag is set only after the native release, inside this
   * synchronized method, so other synchronized callers never see a released handle with the flag
   * still false.
   */
  public synchronized boolean terminate() {
    if (this.terminated.get())
      return false;

    this.watcherManager.TerminateAndFree(this.nativeFileWatcher);
    this.watchedPaths.clear();
    return this.terminated.compareAndSet(false, true);
  }

  public boolean isTerminated() {
    return this.terminated.get();
  }

  public void addFileSysteEventListener(FileSystemEventListener listener) {
    synchronized (this.fileSystemListeners) {
      this.fileSystemListeners.add(listener);
    }
  }

  public void removeFileSystemEventListener(FileSystemEventListener listener) {
    synchronized (this.fileSystemListeners) {
      this.fileSystemListeners.remove(listener);
    }
  }
}
