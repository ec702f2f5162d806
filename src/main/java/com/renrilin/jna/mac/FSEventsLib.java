/*
 * Binds through JNA to a native library loaded by name, exposing an opaque watcher handle, a
 * callback that receives a pointer to an array of event pointers, numeric event codes, and the
 * byte offsets used to read each event struct. A watcher is created with a callback, paths and a
 * latency, then started, adjusted by adding or removing paths and setting exclusions, and stopped.
 */
package com.renrilin.jna.mac;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

public interface FSEventsLib extends Library {
    /**
     * Loaded once when the interface is initialized; if the library cannot be found, Native.load
     * throws UnsatisfiedLinkError.
     */
    FSEventsLib INSTANCE = Native.load("cpnative", FSEventsLib.class);

    class C42FileWatcher extends PointerType {
        public C42FileWatcher(Pointer address) {
            super(address);
        }

        /**
         * The no-argument constructor lets JNA build the handle when a native call returns one.
         */
        public C42FileWatcher() {}
    }

    interface c42_file_watcher_callback extends Callback {
        /**
         * eventsPtr points at numEvents consecutive pointers, each to one event struct.
         */
        void apply(Pointer eventsPtr, long numEvents);
    }

    interface FSEventType {
        int FILE_CREATED = 0;
        int FILE_MODIFIED = 1;
        int FILE_DELETED = 2;
        int SCAN_DIRECTORY = 3;
        int ROOT_CHANGED = 4;
        int USER_SPACE_DROPPED_EVENT = 5;
        int KERNEL_SPACE_DROPPED_EVENT = 6;
    }

    /**
     * Byte offsets into one event struct: a pointer to the UTF-8 path, a one-byte directory flag
     * and an int event code.
     */
    interface FSEventStructOffset {
        int Path = 0;
        int IsDirectory = 8;
        int EventType = 12;
    }

    C42FileWatcher c42_file_watcher_create(c42_file_watcher_callback callback, String[] pathsToMonitor,
                                           int numPathsToMonitor, double latencyInSeconds);

    void c42_file_watcher_start_watching(C42FileWatcher watcher);

    void c42_file_watcher_stop_watching(C42FileWatcher watcher);

    void c42_file_watcher_add_paths(C42FileWatcher watcher, String[] pathsToMonitor, int numPaths);

    void c42_file_watcher_remove_paths(C42FileWatcher watcher, String[] pathsToMonitor, int numPaths);

    void c42_file_watcher_set_exclusions(C42FileWatcher watcher, String[] pathsToExclude, int numPaths);
}
