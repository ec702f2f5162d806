/*
 * Directory event telling the receiver to rescan everything under the path.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.io.path.PathV3;

/**
 * A file watcher lost track of changes under a directory (its event queue overflowed, or a directory came before
 * it was watched): what lies under the directory must be scanned.
 */
public class DirectoryRequiresScanEvent extends AFileChangeEvent {

    public DirectoryRequiresScanEvent(String filepath) {
        // The directory flag is always true here, since only a directory can need a rescan.
        super(filepath, true);
    }

    public PathV3 asPath() {
        // Converts the path to a PathV3 marked as a directory.
        return new PathV3(getFilepath(), true);
    }
}
