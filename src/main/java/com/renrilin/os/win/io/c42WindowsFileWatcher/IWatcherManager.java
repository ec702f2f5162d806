/*
 * Declares the native watcher's calls. MakeWatcher returns the pointer that identifies a watcher,
 * which the other three calls take. A watcher is made, directories are started and stopped on it,
 * and it is finally released with TerminateAndFree, after which its pointer must not be used.
 */
package com.renrilin.os.win.io.c42WindowsFileWatcher;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

/**
 * The native Windows file watcher (c42WindowsFileWatcher[64].dll): a watcher with an event queue of a given size that
 * watches directories and calls back for each change.
 */
public interface IWatcherManager {

    /**
     * Called by the native watcher for each change: the action (FILE_ACTION_*) and the file's path.
     */
    interface file_event_callback extends Callback {
        /**
         * Keep the callback object referenced for as long as the watcher lives, since JNA may
         * release a callback whose Java object was collected.
         */
        void apply(WinDef.DWORD action, WString filePath);
    }

    Pointer MakeWatcher(int numberOfElements, file_event_callback callback);

    void TerminateAndFree(Pointer watcher);

    void StartWatchingDirectory(Pointer watcher, WString path, boolean watchChildren, int mask);

    void StopWatchingDirectory(Pointer watcher, WString path);
}
