/*
 * Applies a limit-version-over-time policy one file at a time, sorting each added version into one
 * of four RetentionRangeV3 ranges laid back from the end of the given day. A version that is
 * deleted, newer than every range, or in an unlimited range is kept at once and noted in
 * keptOnAdd. Any other version is handed to its range, where each slice holds only its newest
 * version. The keep set is keptOnAdd plus the slice holders, and the remove set is every other
 * added version.
 */
package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Limit version over time retention calculator, first policy version. It holds all versions of the current file.
 * Ranges, newest to oldest, from the end of the day of the date in the time zone:
 * <ul>
 * <li>the last 7 days, one version per lastWeekInterval minutes</li>
 * <li>the days 8 to 90, one per lastNinetyDaysInterval</li>
 * <li>the rest of the last 365 days, one per lastYearInterval</li>
 * <li>everything older, one per prevYearInterval</li>
 * </ul>
 * Deleted versions are not limited; versions after the end of the day are kept.
 */
public class LimitVersionOverTimeCalculatorV1 implements ILimitVersionOverTimeCalculator {

    private static final Logger log = LoggerFactory.getLogger(LimitVersionOverTimeCalculatorV1.class);

    private static final long DAYS_90_MS = 90L * 24 * 60 * 60 * 1000;

    private final long endOfDayMs;
    private final int lastWeekInterval;
    private final int lastNinetyDaysInterval;
    private final int lastYearInterval;
    private final int prevYearInterval;

    private List<RetentionRangeV3> ranges;
    private final List<IBasicVersion> allVersions = new ArrayList<IBasicVersion>();
    /**
     * Holds the versions whose add returned KEEP_IT; range slices never hold these.
     */
    private final List<IBasicVersion> keptOnAdd = new ArrayList<IBasicVersion>();

    public LimitVersionOverTimeCalculatorV1(ILimitVersionOverTimeRetentionPolicy policy, Date date, TimeZone timeZone,
            int lastWeekInterval, int lastNinetyDaysInterval, int lastYearInterval, int prevYearInterval,
            String logPrefix) {
        // All range bounds hang off this one instant, which stays fixed for the calculator's life.
        this.endOfDayMs = Time.getEndOfDayDatePart(date, false, timeZone).getTime();
        this.lastWeekInterval = lastWeekInterval;
        this.lastNinetyDaysInterval = lastNinetyDaysInterval;
        this.lastYearInterval = lastYearInterval;
        this.prevYearInterval = prevYearInterval;
        resetRanges();
        log.info("LVOT:: {} :: date={}, endOfDay={}, policy={}", logPrefix, date, new Date(endOfDayMs), policy);
    }

    @Override
    public long getBeginningOfPrevYear() {
        return endOfDayMs - Constants.DAYS_365_MS;
    }

    @Override
    public void resetRanges() {
        List<RetentionRangeV3> r = new ArrayList<RetentionRangeV3>();
        // Each range's oldest inclusive bound is the next range's newest exclusive bound, so a
        // timestamp lands in exactly one range.
        r.add(new RetentionRangeV3(endOfDayMs, endOfDayMs - Constants.DAYS_7_MS, lastWeekInterval));
        r.add(new RetentionRangeV3(endOfDayMs - Constants.DAYS_7_MS, endOfDayMs - DAYS_90_MS, lastNinetyDaysInterval));
        r.add(new RetentionRangeV3(endOfDayMs - DAYS_90_MS, getBeginningOfPrevYear(), lastYearInterval));
        // Long.MIN_VALUE as the oldest bound makes the last range catch every older timestamp, so
        // only versions at or after endOfDayMs fall outside all four ranges.
        r.add(new RetentionRangeV3(getBeginningOfPrevYear(), Long.MIN_VALUE, prevYearInterval));
        ranges = r;
    }

    @Override
    public void startNextFile(FileId fileId) {
        // Both lists and the ranges must be emptied here, or the previous file's versions would
        // leak into this file's keep and remove sets.
        allVersions.clear();
        keptOnAdd.clear();
        resetRanges();
    }

    @Override
    public void addAllVersionsForCurrentFile(List<? extends IBasicVersion> versions) {
        if (versions != null) {
            for (IBasicVersion version : versions) {
                addVersionForCurrentFile(version);
            }
        }
    }

    @Override
    public RetentionCalculatorAddResult addVersionForCurrentFile(IBasicVersion version) {
        if (version == null) {
            // A null is ignored and reported as ADDED, so nothing is recorded for it.
            return RetentionCalculatorAddResult.ADDED;
        }
        allVersions.add(version);
        // This default applies to deleted versions and to versions newer than every range.
        RetentionCalculatorAddResult result = RetentionCalculatorAddResult.KEEP_IT;
        if (!version.isDeleted()) {
            for (RetentionRangeV3 range : ranges) {
                if (range.isVersionInRange(version)) {
                    result = range.addVersion(version);
                    // The ranges do not overlap, so the first match is the only one.
                    break;
                }
            }
        }
        if (result == RetentionCalculatorAddResult.KEEP_IT) {
            keptOnAdd.add(version);
        }
        return result;
    }

    /**
     * @return the versions of the current file that are not kept, oldest first
     */
    @Override
    public Collection<IBasicVersion> getVersionsToRemoveForCurrentFile() {
        // Membership is decided by the versions' equals and hashCode.
        Set<IBasicVersion> keep = new HashSet<IBasicVersion>(getVersionsToKeepForCurrentFile());
        List<IBasicVersion> remove = new ArrayList<IBasicVersion>();
        for (IBasicVersion version : allVersions) {
            if (!keep.contains(version)) {
                remove.add(version);
            }
        }
        // Sorting by version timestamp puts the oldest first, whatever order the versions were
        // added in.
        remove.sort(Comparator.comparingLong(IBasicVersion::getVersionTimestamp));
        return remove;
    }

    @Override
    public List<IBasicVersion> getVersionsToKeepForCurrentFile() {
        // keptOnAdd comes first, then each range's holders with the newest range first, so the
        // list is not sorted as a whole.
        List<IBasicVersion> keep = new ArrayList<IBasicVersion>(keptOnAdd);
        for (RetentionRangeV3 range : ranges) {
            keep.addAll(range.getVersionsToKeep());
        }
        return keep;
    }
}
