/*
 * Receives backup paths one at a time during a scan, for watchers that must register each path.
 */
package com.renrilin.io.filewatcher;

import java.io.File;

/**
 * Learns the backed-up files and directories as a scan finds them, so a file watcher that needs each path (rather
 * than whole trees) can watch them.
 */
public interface IBackupPathsListener {

    /**
     * Called once for each backed-up file the scan finds.
     */
    void addBackupFile(File file);

    void addBackupDirectory(File directory);

    /**
     * @return whether it has any paths yet (a scan has loaded it)
     */
    boolean hasBackupPaths();
}
