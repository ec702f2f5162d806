/*
 * Declares a watcher contract in which directories are added and removed by path, events go to
 * registered listeners, and the changing calls report their outcome as a boolean.
 */
package com.renrilin.os.win.io.winpack;

import com.jniwrapper.win32.io.FileSystemEventListener;

import java.io.File;

public interface IAsyncFileSystemWatcher {
  boolean addPath(File path, boolean watchChildren);

  boolean removePath(File path);

  boolean removeAllWatchedPaths();

  boolean terminate();

  boolean isTerminated();

  void addFileSysteEventListener(FileSystemEventListener listener);

  void removeFileSystemEventListener(FileSystemEventListener listener);
}
