/*
 * Forwards each call unchanged to the static methods of WatcherManagerDriver and returns their
 * result, so callers can depend on IWatcherManager rather than on the static binding. It keeps no
 * state of its own; each watcher pointer stays with whoever called MakeWatcher.
 */
package com.renrilin.os.win.io.c42WindowsFileWatcher;

import com.sun.jna.Pointer;
import com.sun.jna.WString;

/**
 * The native Windows file watcher through its JNA binding, WatcherManagerDriver.
 */
public class WatcherManager implements IWatcherManager {

    @Override
    public Pointer MakeWatcher(int numberOfElements, file_event_callback callback) {
        return WatcherManagerDriver.MakeWatcher(numberOfElements, callback);
    }

    @Override
    public void TerminateAndFree(Pointer watcher) {
        WatcherManagerDriver.TerminateAndFree(watcher);
    }

    @Override
    public void StartWatchingDirectory(Pointer watcher, WString path, boolean watchChildren, int mask) {
        WatcherManagerDriver.StartWatchingDirectory(watcher, path, watchChildren, mask);
    }

    @Override
    public void StopWatchingDirectory(Pointer watcher, WString path) {
        WatcherManagerDriver.StopWatchingDirectory(watcher, path);
    }
}
