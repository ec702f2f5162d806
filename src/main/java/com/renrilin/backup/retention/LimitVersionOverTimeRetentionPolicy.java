/*
 * Holds a version-retention policy: four intervals, in minutes, set how sparsely file versions are
 * kept across age bands, plus whether and how long deleted files are kept. Settings come from the
 * instance initializer's defaults, from the setters, or from a RetentionPolicyConfig through
 * fromConfig. initCalculator builds a calculator for the archive type from the current settings,
 * and it must run first. startNextFile, addVersionForCurrentFile, getVersionsToKeepForCurrentFile
 * and getVersionsToRemove (with more than one version) all delegate to that calculator. Equality,
 * hashing and ordering use the backup frequency, the four intervals and the two keep-deleted
 * settings, but not the time zone or last-modified time.
 */
package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ArchiveGuid;
import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * Version is limited by time periods. Each file version (except for deletes), is limited such that the following limits
 * are applied:
 * <ul>
 * <li>The last versions in the last week</li>
 * <li>The last versions for each day in the last 90 days</li>
 * <li>The last versions for each week in the last year</li>
 * <li>The last versions for each month in the year before the last year</li>
 * </ul>
 */
public class LimitVersionOverTimeRetentionPolicy
        implements ILimitVersionOverTimeRetentionPolicy,
        Cloneable,
        Comparable<LimitVersionOverTimeRetentionPolicy> {

    /** Ensure you keep this regenerated if you alter this class */
    private static final long serialVersionUID = 6830033867218742428L;

    public static final int UNLIMITED_VERSIONS = 0;
    public static final int NO_VERSIONS = -1;

    /**
     * The flag is read on each getCalculator call for an ARCHIVE_V3 archive; true picks the V1
     * calculator instead of RetentionCalculatorV3.
     */
    @PropertyContainer
    public static class Config {
        @Property(name = "c42.archive.v3.maintenance.legacy.retention.calculator",
                defaultValue = "false",
                requiresRestart = false)
        @PropertyDescription("Use the old LVOT calculator (which may blow up if there are too many FVF versions).")
        public static BooleanProperty ARCHIVEV3_MAINT_LEGACY_CALCULATOR = BooleanProperty.create();
    }

    /**
     * Defaults in minutes are 15 for the last week and 24*60 = 1440 (a day) for the last 90 days.
     * The last year uses 7*24*60 = 10080 (a week), the year before uses 30*24*60 = 43200, and
     * deleted files are kept 10080 minutes.
     */
    public interface Default {
        public final static int LAST_WEEK = 15;

        public final static int LAST_NINETY_DAYS = 24 * 60; // one a day

        public final static int LAST_YEAR = 7 * 24 * 60; // one a week

        public final static int PREV_YEAR = 30 * 24 * 60; // 1 a month

        public final static boolean KEEP_DELETED = true;

        public final static int KEEP_DELETED_MINUTES = 7 * 24 * 60; // keep 7 days worth after deleted
    }

    /**
     * Not part of equals, hashCode or compareTo, but passed to the calculator, so two policies
     * that compare equal can still build calculators with different time zones.
     */
    private TimeZone timeZone;
    private long lastModified;
    /**
     * Minutes between backups, converted from milliseconds in setValuesFromConfig; it takes part
     * in equality but is not passed to the calculator.
     */
    private int backupFrequency;

    // intervals in minutes
    private int lastWeekInterval;
    private int lastNinetyDaysInterval;
    private int lastYearInterval;
    private int prevYearInterval;

    // backup frequency of 15 minutes
    {
        // Runs before any constructor body and fills in the defaults. It assigns keepDeleted and
        // keepDeletedInterval although they are declared further down; this works because those
        // declarations have no initializers. Adding an initializer there would run after this
        // block and replace the default.
        timeZone = TimeZone.getDefault();

        backupFrequency = 15;
        lastWeekInterval = Default.LAST_WEEK;
        lastNinetyDaysInterval = Default.LAST_NINETY_DAYS;
        lastYearInterval = Default.LAST_YEAR;
        prevYearInterval = Default.PREV_YEAR;
        keepDeleted = Default.KEEP_DELETED;
        keepDeletedInterval = Default.KEEP_DELETED_MINUTES;
    }

    private boolean keepDeleted;

    /**
     * @see ILimitVersionOverTimeRetentionPolicy#getKeepDeletedInterval()
     */
    private int keepDeletedInterval;// in minutes

    /**
     * Transient and not copied by load, so a clone or a deserialized policy has no calculator
     * until initCalculator is called.
     */
    private transient ILimitVersionOverTimeCalculator calculator;

    public LimitVersionOverTimeRetentionPolicy() {
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {
        var o = new LimitVersionOverTimeRetentionPolicy();
        // load copies every setting field onto the fresh instance, while the copy's calculator
        // stays null.
        load(o);

        return o;
    }

    void load(LimitVersionOverTimeRetentionPolicy o) {
        o.timeZone = timeZone;
        o.lastModified = lastModified;
        o.backupFrequency = backupFrequency;
        o.lastWeekInterval = lastWeekInterval;
        o.lastNinetyDaysInterval = lastNinetyDaysInterval;
        o.lastYearInterval = lastYearInterval;
        o.prevYearInterval = prevYearInterval;
        o.keepDeleted = keepDeleted;
        o.keepDeletedInterval = keepDeletedInterval;
    }

    @Override
    public int compareTo(LimitVersionOverTimeRetentionPolicy o) {
        // Compares field by field in a fixed order and returns the first difference. For example,
        // frequencies 15 and 30 give a negative result whatever the intervals are, and keepDeleted
        // false orders before true.
        var result = Integer.compare(backupFrequency, o.backupFrequency);
        if (result != 0) {
            return result;
        }
        result = Integer.compare(lastWeekInterval, o.lastWeekInterval);
        if (result != 0) {
            return result;
        }
        result = Integer.compare(lastNinetyDaysInterval, o.lastNinetyDaysInterval);
        if (result != 0) {
            return result;
        }
        result = Integer.compare(lastYearInterval, o.lastYearInterval);
        if (result != 0) {
            return result;
        }
        result = Integer.compare(prevYearInterval, o.prevYearInterval);
        if (result != 0) {
            return result;
        }
        result = Boolean.compare(keepDeleted, o.keepDeleted);
        if (result != 0) {
            return result;
        }
        result = Integer.compare(keepDeletedInterval, o.keepDeletedInterval);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        // Equal exactly when compareTo returns 0, so equality ignores timeZone, lastModified and
        // the calculator.
        if (o instanceof LimitVersionOverTimeRetentionPolicy) {
            LimitVersionOverTimeRetentionPolicy p = (LimitVersionOverTimeRetentionPolicy) o;
            int compare = compareTo(p);
            return compare == 0;
        }

        return false;
    }

    @Override
    public int hashCode() {
        final var prime = 31;
        int result = 1;
        // Mixes the same seven fields compareTo uses, so equal policies get equal hashes; 1231 and
        // 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + backupFrequency;
        result = prime * result + (keepDeleted ? 1231 : 1237);
        result = prime * result + keepDeletedInterval;
        result = prime * result + lastNinetyDaysInterval;
        result = prime * result + lastWeekInterval;
        result = prime * result + lastYearInterval;
        result = prime * result + prevYearInterval;
        return result;
    }

    /**
     * Replaces any earlier calculator with one built from the current settings. Later setter calls
     * do not reach an existing calculator, so this must run again after changing intervals.
     */
    public void initCalculator(Date date, String logPrefix, ArchiveType archiveType, ArchiveGuid archiveGuid) {
        calculator = getCalculator(
                archiveType,
                this,
                date,
                logPrefix,
                timeZone,
                lastWeekInterval,
                lastNinetyDaysInterval,
                lastYearInterval,
                prevYearInterval,
                archiveGuid,
                keepDeleted,
                keepDeletedInterval);
    }

    @NotNull
    public static ILimitVersionOverTimeCalculator getCalculator(
            ArchiveType archiveType,
            ILimitVersionOverTimeRetentionPolicy policy,
            Date date,
            String logPrefix,
            TimeZone timeZone,
            int lastWeekInterval,
            int lastNinetyDaysInterval,
            int lastYearInterval,
            int prevYearInterval,
            ArchiveGuid archiveGuid,
            boolean keepDeleted,
            int keepDeletedInterval) {
        // ARCHIVE_V1 always gets the V1 calculator. ARCHIVE_V3 gets it only when the Config flag
        // is true; otherwise it gets RetentionCalculatorV3, which also receives the archive guid
        // and keep-deleted settings. Any other archive type throws UnsupportedOperationException.
        return switch (archiveType) {
            case ARCHIVE_V1 -> new LimitVersionOverTimeCalculatorV1(
                    policy,
                    date,
                    timeZone,
                    lastWeekInterval,
                    lastNinetyDaysInterval,
                    lastYearInterval,
                    prevYearInterval,
                    logPrefix);
            case ARCHIVE_V3 -> Config.ARCHIVEV3_MAINT_LEGACY_CALCULATOR.getValueAsPrimitive()
                    ? new LimitVersionOverTimeCalculatorV1(
                            policy,
                            date,
                            timeZone,
                            lastWeekInterval,
                            lastNinetyDaysInterval,
                            lastYearInterval,
                            prevYearInterval,
                            logPrefix)
                    : new RetentionCalculatorV3(
                            date,
                            timeZone,
                            lastWeekInterval,
                            lastNinetyDaysInterval,
                            lastYearInterval,
                            prevYearInterval,
                            logPrefix,
                            archiveGuid,
                            keepDeleted,
                            keepDeletedInterval);
            default -> throw new UnsupportedOperationException();
        };
    }

    public long getBeginningOfPrevYear() {
        // Returns 0 when initCalculator has not run yet.
        return calculator != null ? calculator.getBeginningOfPrevYear() : 0;
    }

    @Override
    public <V extends IBasicVersion> Collection<V> getVersionsToRemove(FileId fileId, ArrayList<V> allVersionDatas) {
        // Zero or one version leaves nothing to thin out, so an empty list comes back without
        // touching the calculator; this path also works before initCalculator.
        if (allVersionDatas.size() <= 1) {
            return Collections.emptyList();
        }

        // Resets the calculator to this file before feeding it the full list. The raw casts let
        // the typed list pass as the calculator's list and let the result be read back as V.
        calculator.startNextFile(fileId);
        calculator.addAllVersionsForCurrentFile((List) allVersionDatas);

        return (Collection<V>) (Collection) calculator.getVersionsToRemoveForCurrentFile();
    }

    /**
     * These three current-file methods form the one-version-at-a-time path: startNextFile, then
     * addVersionForCurrentFile for each version, then getVersionsToKeepForCurrentFile.
     */
    public void startNextFile(FileId fileId) {
        calculator.startNextFile(fileId);
    }

    public RetentionCalculatorAddResult addVersionForCurrentFile(IBasicVersion version) {
        return calculator.addVersionForCurrentFile(version);
    }

    public <V extends IBasicVersion> List<V> getVersionsToKeepForCurrentFile() {
        return (List<V>) (List) calculator.getVersionsToKeepForCurrentFile();
    }

    /**
     * @see RetentionPolicy#shouldRemovedDeletedFile(IBasicVersion)
     */
    @Override
    public <V extends IBasicVersion> boolean shouldRemovedDeletedFile(V latestVersion) {
        // Only a deleted latest version can be removed here, and only when keepDeleted is false;
        // with keepDeleted true the answer is always false.
        if (latestVersion.isDeleted()) {
            if (!keepDeleted) {
                // Minutes since the deleted version was recorded, compared to the keep-deleted period.
                var duration = System.currentTimeMillis() - latestVersion.getVersionTimestamp();
                var durationInMinutes = (duration / 1000.0) / 60;
                // With the default 10080 minutes, a delete 3 days old (4320 minutes) gives false
                // and one 8 days old (11520 minutes) gives true. Exactly 10080.0 minutes already
                // counts as expired.
                return durationInMinutes >= keepDeletedInterval;
            }
        }
        return false;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getBackupFrequency() {
        return backupFrequency;
    }

    public void setBackupFrequency(int backupFrequency) {
        this.backupFrequency = backupFrequency;
    }

    public void setLastWeekInterval(int lastWeekLimit) {
        lastWeekInterval = lastWeekLimit;
    }

    public int getLastWeekInterval() {
        return lastWeekInterval;
    }

    public void setLastNinetyDaysInterval(int last90DaysLimit) {
        lastNinetyDaysInterval = last90DaysLimit;
    }

    public int getLastNinetyDaysInterval() {
        return lastNinetyDaysInterval;
    }

    public void setLastYearInterval(int lastYearLimit) {
        lastYearInterval = lastYearLimit;
    }

    public int getLastYearInterval() {
        return lastYearInterval;
    }

    public void setPrevYearInterval(int prevYearLimit) {
        prevYearInterval = prevYearLimit;
    }

    public int getPrevYearInterval() {
        return prevYearInterval;
    }

    public boolean isKeepDeleted() {
        return keepDeleted;
    }

    public void setKeepDeleted(boolean keepDeleted) {
        this.keepDeleted = keepDeleted;
    }

    public int getKeepDeletedInterval() {
        return keepDeletedInterval;
    }

    public void setKeepDeletedInterval(int keepDeletedMinutes) {
        keepDeletedInterval = keepDeletedMinutes;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The hash shown is the field-based hashCode, so equal policies print the same value; a
        // null timeZone prints as null.
        var builder =
                this.getClass().getSimpleName()
                        + "@"
                        + hashCode()
                        + "["
                        + " timeZone="
                        + (timeZone != null ? timeZone.getDisplayName() + " (" + timeZone.getID() + ")" : null)
                        + ", lastModified="
                        + lastModified
                        + ", keepDeleted="
                        + keepDeleted
                        + ", keepDeletedInterval="
                        + keepDeletedInterval
                        + ", last90DaysInterval="
                        + lastNinetyDaysInterval
                        + ", lastWeekInterval="
                        + lastWeekInterval
                        + ", lastYearInterval="
                        + lastYearInterval
                        + ", prevYearInterval="
                        + prevYearInterval
                        + ", backupFrequency="
                        + backupFrequency
                        + "]";
        return builder;
    }

    @Override
    public RetentionPolicy fromConfig(RetentionPolicyConfig config) {
        // Ignores this instance's settings and fills a fresh policy. Its time zone stays the
        // initializer's default, since no config value is applied to it.
        var policy = new LimitVersionOverTimeRetentionPolicy();
        return setValuesFromConfig(policy, config);
    }

    RetentionPolicy setValuesFromConfig(LimitVersionOverTimeRetentionPolicy policy, RetentionPolicyConfig config) {
        policy.setLastModified(config.lastModified.getValue());
        // The config frequency is in milliseconds, and long division by 60_000 gives whole minutes
        // before the int cast. For example, 900000 becomes 15 and 90000 truncates to 1.
        policy.setBackupFrequency((int) (config.backupFrequency.getValue() / 60_000));
        policy.setKeepDeleted(config.keepDeleted.getValue());
        policy.setKeepDeletedInterval(config.keepDeletedMinutes.getValue());

        // The four intervals, like keepDeletedMinutes above, are copied as given in minutes with
        // no range checks.
        policy.setLastWeekInterval(config.versionLastWeekInterval.getValue());
        policy.setLastNinetyDaysInterval(config.versionLastNinetyDaysInterval.getValue());
        policy.setLastYearInterval(config.versionLastYearInterval.getValue());
        policy.setPrevYearInterval(config.versionPrevYearsInterval.getValue());
        return policy;
    }
}
