/*
 * The queue calls back into this set to decide which changed paths belong to it and when they fall
 * due. It then hands each due group of actions, and each change in its statistics, to the set's
 * handlers; getId names the set.
 */
package com.renrilin.backup.watcher;

import com.renrilin.io.path.Path;

import java.io.File;
import java.util.Collection;

/**
 * A set of backup paths as its ScheduledFileQueue sees it (a backup set): what to watch, what is selected, how long a
 * change waits before it is checked, and who handles the due changes and the queue's statistics.
 */
public interface IScheduledFilePaths {

    Long getId();

    /**
     * @return the top-level paths to watch, or null when watching is off
     */
    Collection<Path> getPathsToWatch();

    boolean isSelected(File file);

    boolean isSelected(Path path);

    boolean isTopLevel(File file);

    long getScheduledDelay();

    void handleScheduledFileActions(Collection<ScheduledFileAction> files);

    void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats scheduledFileStats);
}
