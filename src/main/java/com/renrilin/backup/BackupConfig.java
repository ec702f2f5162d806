/*
 * Declares the backup settings as public ConfigItem fields, each bound by @ConfigId to the key it
 * is stored under and given its default at construction, so callers read and change settings
 * through these fields directly. Nested Events types name per-setting change events. Four
 * retention items (unlimitedVersions, maxVersions, keepDeleted, keepDeletedMinutes) can share one
 * listener under RetentionPolicyModifiedEvent, and handleEvent, which takes that event, stamps
 * backupPaths as modified. That wiring exists only after listenForRetentionPolicyChanges is
 * called, and a listener passed to the one-argument form is removed with
 * stopListeningForRetentionPolicyChanges given the same listener.
 */
package com.renrilin.backup;

import com.renrilin.backup.config.DataDeDuplicationConfigItem;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;

public class BackupConfig implements IConfigComponent {

    /**
     * Pattern matching the strings getTimeFormat builds and the scanTime default, e.g. "03:00".
     */
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * Built around this object and used by the no-argument listenForRetentionPolicyChanges; it is
     * private, so a caller that needs to unregister must pass its own listener to the one-argument
     * methods.
     */
    private final IListener listener = new Listener(this);

    /**
     * Nested config object; handleEvent updates its last-modified time when a retention setting
     * changes.
     */
    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    @ConfigId("cachePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> cachePath = new ConfigItem<String>("cache");

    @ConfigId("manifestPath")
    @ConfigIgnoreDefaults
    public ConfigItem<String> manifestPath = new ConfigItem<String>("manifest");

    /* Backup Space Management */
    @ConfigId("softDeleteOfFiles")
    public ConfigItem<Boolean> softDeleteOfFiles = new ConfigItem<Boolean>(false);

    /**
     * Default 32 * 1024 = 32768; with minimumBlockSize at 8192 and largeFileBlockSize at 131072,
     * the default sizes span a factor of 16 from smallest to largest.
     */
    @ConfigId("blockSize")
    public ConfigItem<Integer> blockSize = new ConfigItem<Integer>(32 * 1024);

    @ConfigId("largeFileBlockSize")
    public ConfigItem<Integer> largeFileBlockSize = new ConfigItem<Integer>(128 * 1024);

    @ConfigId("minimumBlockSize")
    public ConfigItem<Integer> minimumBlockSize = new ConfigItem<Integer>(8 * 1024);

    @ConfigId("numberOfBlockSizes")
    public ConfigItem<Integer> numberOfBlockSizes = new ConfigItem<Integer>(3);

    /* Retention Policy */
    @ConfigId("unlimitedVersions")
    public ConfigItem<Boolean> unlimitedVersions = new ConfigItem<Boolean>(true);

    @ConfigId("maxVersions")
    public ConfigItem<Integer> maxVersions = new ConfigItem<Integer>(5);

    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(true);

    // Default is 10080 minutes (one week)
    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(10080);

    /* Scheduled items */
    @ConfigId("scanInterval")
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(24L * 60 * 60 * 1000);

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000, seven times the scanInterval default.
     */
    @ConfigId("maintenanceInterval")
    public ConfigItem<Long> maintenanceInterval = new ConfigItem<Long>(7L * 24 * 60 * 60 * 1000);

    @ConfigId("verifyInterval")
    @Deprecated
    public ConfigItem<Long> verifyInterval = new ConfigItem<Long>(7L * 24 * 60 * 60 * 1000);

    /**
     * The stored key "confirmBlocksEnabled" differs from the field name, and the next field is
     * stored under "verifyBlocksEnabled"; persisted values follow the key, so renaming a field
     * keeps its data while changing a key does not.
     */
    @ConfigId("confirmBlocksEnabled")
    public ConfigItem<Boolean> verifyBlocksEnabled = new ConfigItem<Boolean>(true);

    /**
     * Field checksumBlocksEnabled is read and written under the key "verifyBlocksEnabled", which
     * is the name of the field above.
     */
    @ConfigId("verifyBlocksEnabled")
    public ConfigItem<Boolean> checksumBlocksEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("reduceEnabled")
    public ConfigItem<Boolean> reduceEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("scrapPercentAllowed")
    public ConfigItem<Integer> scrapPercentAllowed = new ConfigItem<Integer>(10);

    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

    /*
     * watcherNoActivityInterval
     *
     * We default to 15 minutes
     */
    @ConfigId("watcherNoActivityInterval")
    public ConfigItem<Long> watcherNoActivityInterval = new ConfigItem<Long>(15L * 60 * 1000);

    @ConfigId("numBackupWorkers")
    public ConfigItem<Integer> numBackupWorkers = new ConfigItem<Integer>(4);

    /**
     * The default has the form TIME_FORMAT describes and equals getTimeFormat(3, 0).
     */
    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    @ConfigId("handlerFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> handlerFile = new ConfigItem<String>("conf/default.handlers");

    /* Throttle Options */
    @ConfigId("idleThrottleRate")
    public ConfigItem<Integer> idleThrottleRate = new ConfigItem<Integer>(80);

    @ConfigId("activeThrottleRate")
    public ConfigItem<Integer> activeThrottleRate = new ConfigItem<Integer>(20);


    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication = new DataDeDuplicationConfigItem(DataDeDuplication.AUTOMATIC);

    @ConfigId("compressionEnabled")
    public ConfigItem<Boolean> compressionEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("checksumIncomingBackupData")
    public ConfigItem<Boolean> checksumIncomingBackupData = new ConfigItem<Boolean>(false);

    /**
     * The value is above Integer.MAX_VALUE (2,147,483,647), so the L suffix is required for it to
     * compile as a long literal.
     */
    @ConfigId("blockArchiveDataFileSize")
    public ConfigItem<Long> blockArchiveDataFileSize = new ConfigItem<Long>(4242538496L);

    /**
     * Each nested class is an empty subclass of AConfigItemModifiedEvent, told apart only by its
     * type.
     */
    public interface Events {

        public class ManifestPathModifiedEvent extends AConfigItemModifiedEvent { }

        public class UnlimitedVersionsModifiedEvent extends AConfigItemModifiedEvent { }

        public class MaxVersionsModifiedEvent extends AConfigItemModifiedEvent { }

        public class KeepDeletedModifiedEvent extends AConfigItemModifiedEvent { }

        public class KeepDeletedMinutesModifiedEvent extends AConfigItemModifiedEvent { }

        public class ScanModifiedEvent extends AConfigItemModifiedEvent { }

        public class VerifyIntervalModifiedEvent extends AConfigItemModifiedEvent { }

        public class WatchFilesModifiedEvent extends AConfigItemModifiedEvent { }

        public class WatcherNoActivityIntervalModifiedEvent extends AConfigItemModifiedEvent { }

        public class IdleThrottleRateModifiedEvent extends AConfigItemModifiedEvent { }

        public class ActiveThrottleRateModifiedEvent extends AConfigItemModifiedEvent { }

        /**
         * Event fired when any of the retention policy settings changes.
         */
        public class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent { }
    }


    /**
     * Used to start listening for any relevant retention policy related config changes. Does so internally using
     * our own event listener callback and event class.
     */
    public void listenForRetentionPolicyChanges() {
        // Delegates using the private listener built on this object.
        listenForRetentionPolicyChanges(listener);
    }

    /**
     * The same listener and the same event class are registered on all four retention items, so a
     * change to any one of them is reported as a RetentionPolicyModifiedEvent rather than as one
     * of the per-item event types in Events.
     */
    public void listenForRetentionPolicyChanges(final IListener listener) {
        unlimitedVersions.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        maxVersions.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    /**
     * Removes the listener from the same four items the registering method uses; pass the instance
     * that was registered.
     */
    public void stopListeningForRetentionPolicyChanges(final IListener listener) {
        unlimitedVersions.removeListener(listener);
        maxVersions.removeListener(listener);
        keepDeleted.removeListener(listener);
        keepDeletedMinutes.removeListener(listener);
    }

    /**
     * Marks the backup paths as modified when the retention policy changes.
     *
     * @param event
     */
    public void handleEvent(Events.RetentionPolicyModifiedEvent event) {
        // Takes effect for any of the four retention items, since all of them share the one event
        // class.
        backupPaths.setLastModifiedToNow();
    }

    /**
     * No range check is made: (3, 0) gives "03:00" and (9, 5) gives "09:05", but (25, 70) gives
     * "25:70", which does not fit TIME_FORMAT.
     */
    public static String getTimeFormat(final int hours, final int minutes) {
        return String.format("%02d:%02d", hours, minutes);
    }

    @Override
    public String toString() {
        // Only the fields appended below are printed; verifyInterval, scrapPercentAllowed,
        // backupOpenFiles, dataDeDuplication, compressionEnabled, encryptionEnabled,
        // checksumIncomingBackupData and blockArchiveDataFileSize are left out, so a new field
        // appears here only if it is appended.
        final StringBuilder buffer = new StringBuilder();
        buffer.append("BackupConfig[");
        buffer.append("backupPaths = ").append(backupPaths);
        buffer.append(", cachePath = ").append(cachePath);
        buffer.append(", manifestPath = ").append(manifestPath);
        buffer.append(", softDeleteOfFiles = ").append(softDeleteOfFiles);
        buffer.append(", blockSize = ").append(blockSize);
        buffer.append(", largeFileBlockSize = ").append(largeFileBlockSize);
        buffer.append(", minimumBlockSize = ").append(minimumBlockSize);
        buffer.append(", numberOfBlockSizes = ").append(numberOfBlockSizes);
        buffer.append(", unlimitedVersions = ").append(unlimitedVersions);
        buffer.append(", maxVersions = ").append(maxVersions);
        buffer.append(", keepDeleted = ").append(keepDeleted);
        buffer.append(", keepDeletedMinutes = ").append(keepDeletedMinutes);
        buffer.append(", scanInterval = ").append(scanInterval);
        buffer.append(", maintenanceInterval = ").append(maintenanceInterval);
        // Labels use field names, so this value is printed as verifyBlocksEnabled though it is
        // stored under the key "confirmBlocksEnabled".
        buffer.append(", verifyBlocksEnabled = ").append(verifyBlocksEnabled);
        buffer.append(", checksumBlocksEnabled = ").append(checksumBlocksEnabled);
        buffer.append(", reduceEnabled = ").append(reduceEnabled);
        buffer.append(", watchFiles = ").append(watchFiles);
        buffer.append(", watcherNoActivityInterval = ").append(watcherNoActivityInterval);
        buffer.append(", numBackupWorkers = ").append(numBackupWorkers);
        buffer.append(", scanTime = ").append(scanTime);
        buffer.append(", handlerFile = ").append(handlerFile);
        buffer.append(", idleThrottleRate = ").append(idleThrottleRate);
        buffer.append(", activeThrottleRate = ").append(activeThrottleRate);
        buffer.append("]");
        return buffer.toString();
    }

}
