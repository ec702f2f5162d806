package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;

import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class FileRestoreStrategyComparatorV1 implements Comparator<SecureFileVersion> {

    @PropertyContainer
    public static class Config {

        /**
         * Read on every compare through getRecentModificationThreshold. Because requiresRestart is
         * false, a new value applies from the next comparison.
         */
        @Property(name = "c42.engine.v3.restore.queue.days.to.consider.file.modification.recent", defaultValue = "7", requiresRestart = false)
        @PropertyDescription("The number of days since the last modification of a file that the file is considered recently modified.")
        static final TimeProperty DAYS_TO_CONSIDER_RECENT = TimeProperty.create(TimeUnit.DAYS);
    }

    static long getRecentModificationThreshold() {
        // With the default 7 days the cutoff is now minus 604,800,000 ms. A file modified at or
        // after the cutoff counts as recent.
        return Time.getNowInMillis() - Config.DAYS_TO_CONSIDER_RECENT.getMillis();
    }

    /*
     * Return value: negative puts the new version ahead of the queued one, positive puts it after.
     */
    @Override
    public int compare(SecureFileVersion newFileVersion, SecureFileVersion oldFileVersion) {

        // A queued directory stays ahead of the new version.
        if (oldFileVersion.isDirectory()) {
            // Checked before the new version, so when both are directories the queued one stays
            // ahead.
            return 1;
        }
        // Else if the new one is a directory, it goes ahead of the queued one.
        else if (newFileVersion.isDirectory()) {
            return -1;
        }

        // Getting here means neither is directory. Compare by how recently each was modified.
        long recentModificationTimePeriod = getRecentModificationThreshold();

        // Recent files go ahead of older ones. Within the same group the smaller file goes first.
        if (getSourceLastMod(oldFileVersion) < recentModificationTimePeriod) {
            // old is not recent
            // if new is not recent
            if (getSourceLastMod(newFileVersion) < recentModificationTimePeriod) {
                // compare by file size, if equal the existing thing stays ahead
                return compareLength(oldFileVersion, newFileVersion);
            } else {
                // new is recent, old is not recent
                return -1;
            }
        } else {
            // old is recent
            // if new is not recent
            if (getSourceLastMod(newFileVersion) < recentModificationTimePeriod) {
                return 1;
            } else {
                // both are recent, compare by file size
                return compareLength(oldFileVersion, newFileVersion);
            }
        }
    }

    private int compareLength(SecureFileVersion newFileVersion, SecureFileVersion oldFileVersion) {
        // The caller passes the queued version first, so this compares the new length against the
        // queued length. For example, new 10 bytes against queued 100 gives -1 and the new one
        // goes ahead. Equal lengths give 1, so the queued one stays ahead.
        int result = Long.compare(getSourceLength(oldFileVersion), getSourceLength(newFileVersion));
        return (result == 0) ? 1 : result;
    }

    private long getSourceLength(SecureFileVersion fileVersion) {
        return fileVersion.getVersion().getSourceLength();
    }

    private long getSourceLastMod(SecureFileVersion fileVersion) {
        return fileVersion.getVersion().getSourceLastModified();

    }
}
