/*
 * Keeps a backup set's retention settings as ConfigItems, most with defaults from
 * LimitVersionOverTimeRetentionPolicy.Default. getVersionRetentionPolicy builds the policy object
 * from them on request. listenForRetentionPolicyChanges hooks one listener to the six version and
 * deleted-file items; backupFrequency and lastModified are not among them, so their changes do not
 * come with a RetentionPolicyModifiedEvent. Registering and removing go item by item, so the same
 * listener instance must be passed to both methods.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.event.IListener;

/**
 * The retention policy settings of a backup set: how often versions are kept in the last week, the last 90 days,
 * the last year and the years before (minutes between kept versions), whether and how long deleted files are kept,
 * and the backup frequency (milliseconds). Any change of the version settings marks the policy modified.
 */
public class RetentionPolicyConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    /**
     * The nested classes carry no data; listeners are registered by event class, so the class
     * alone tells the events apart.
     */
    public interface Events {

        /** Fired when any of the version or deleted-file settings changes. */
        class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {
        }

        class BackupFrequencyModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    /** When the settings last changed. */
    @ConfigId("lastModified")
    public ConfigItem<Long> lastModified = new ConfigItem<Long>(1L);

    /** Milliseconds between backups of a changed file; 15 minutes. */
    @ConfigId("backupFrequency")
    public ConfigItem<Long> backupFrequency = new ConfigItem<Long>(15L * 60 * 1000);

    /**
     * The two deleted-file settings: whether deleted files are kept, and for how many minutes.
     */
    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted =
            new ConfigItem<Boolean>(LimitVersionOverTimeRetentionPolicy.Default.KEEP_DELETED);

    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.KEEP_DELETED_MINUTES);

    /**
     * Each interval below is the number of minutes between kept versions in its age band.
     */
    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer> versionLastWeekInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.LAST_WEEK);

    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer> versionLastNinetyDaysInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.LAST_NINETY_DAYS);

    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer> versionLastYearInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.LAST_YEAR);

    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer> versionPrevYearsInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.PREV_YEAR);

    /**
     * @return the policy these settings describe
     */
    public RetentionPolicy getVersionRetentionPolicy() {
        // Builds a fresh LimitVersionOverTimeRetentionPolicy on each call and returns what its
        // fromConfig gives for this config, so later setting changes need a new call.
        return new LimitVersionOverTimeRetentionPolicy().fromConfig(this);
    }

    /**
     * Registers the listener for a RetentionPolicyModifiedEvent on a change of any version or deleted-file setting.
     */
    public void listenForRetentionPolicyChanges(final IListener listener) {
        // All six items get the same listener and event class, so a change to any one of them
        // reaches the listener on its own.
        keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastWeekInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastNinetyDaysInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionLastYearInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        versionPrevYearsInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    /**
     * Pass the listener that was registered, or nothing is removed.
     */
    public void stopListeningForRetentionPolicyChanges(final IListener listener) {
        // removeListener takes no event class; it removes the listener from each of the six items.
        keepDeleted.removeListener(listener);
        keepDeletedMinutes.removeListener(listener);
        versionLastWeekInterval.removeListener(listener);
        versionLastNinetyDaysInterval.removeListener(listener);
        versionLastYearInterval.removeListener(listener);
        versionPrevYearsInterval.removeListener(listener);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RetentionPolicyConfig)) {
            return false;
        }
        final RetentionPolicyConfig other = (RetentionPolicyConfig) o;
        // lastModified is left out, so two configs that differ only in when they changed are
        // equal.
        return backupFrequency.equals(other.backupFrequency) && keepDeleted.equals(other.keepDeleted)
                && keepDeletedMinutes.equals(other.keepDeletedMinutes)
                && versionLastWeekInterval.equals(other.versionLastWeekInterval)
                && versionLastNinetyDaysInterval.equals(other.versionLastNinetyDaysInterval)
                && versionLastYearInterval.equals(other.versionLastYearInterval)
                && versionPrevYearsInterval.equals(other.versionPrevYearsInterval);
    }

    @Override
    public int hashCode() {
        // Hashes two of the items that equals also compares, so equal configs get equal hashes.
        return backupFrequency.hashCode() * 31 + versionLastWeekInterval.hashCode();
    }

    @Override
    public String toString() {
        return "RetentionPolicyConfig[lastModified=" + lastModified + ", backupFrequency=" + backupFrequency
                + ", keepDeleted=" + keepDeleted + ", keepDeletedMinutes=" + keepDeletedMinutes + ", lastWeek="
                + versionLastWeekInterval + ", lastNinetyDays=" + versionLastNinetyDaysInterval + ", lastYear="
                + versionLastYearInterval + ", prevYears=" + versionPrevYearsInterval + "]";
    }
}
