/*
 * Decides, within one time range, which versions of a file to keep by bucketing them into
 * fixed-length slices and keeping only the newest version in each slice. The calculator first
 * checks isVersionInRange, then calls addVersion, and later reads getVersionsToKeep.
 */
package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One range of time of a limit-version-over-time policy, from its oldest timestamp (inclusive) to its newest
 * (exclusive), cut into slices of the range's interval counted back from the newest end. Each slice keeps the newest
 * version added to it. An interval of UNLIMITED_VERSIONS keeps every version of the range, one of NO_VERSIONS none.
 */
public class RetentionRangeV3 {

    private final long newestTimestampExclusiveMs;
    private final long oldestTimestampInclusiveMs;
    private final int sliceLengthInMinutes;

    /** slice number (0 is the newest) to the newest version added to it */
    private final Map<Long, IBasicVersion> slices = new HashMap<Long, IBasicVersion>();

    public RetentionRangeV3(long newestTimestampExclusiveMs, long oldestTimestampInclusiveMs, int sliceLengthInMinutes) {
        this.newestTimestampExclusiveMs = newestTimestampExclusiveMs;
        this.oldestTimestampInclusiveMs = oldestTimestampInclusiveMs;
        this.sliceLengthInMinutes = sliceLengthInMinutes;
    }

    public long getOldestTimestampInclusiveMs() {
        return oldestTimestampInclusiveMs;
    }

    public boolean isVersionInRange(IBasicVersion version) {
        long timestamp = version.getVersionTimestamp();
        // The interval is half-open, so adjacent ranges that share a bound never both claim a
        // timestamp.
        return timestamp >= oldestTimestampInclusiveMs && timestamp < newestTimestampExclusiveMs;
    }

    /**
     * Adds a version of this range.
     */
    public RetentionCalculatorAddResult addVersion(IBasicVersion version) {
        if (sliceLengthInMinutes == LimitVersionOverTimeRetentionPolicy.UNLIMITED_VERSIONS) {
            return RetentionCalculatorAddResult.KEEP_IT;
        }
        // Nothing is stored, so the version is absent from getVersionsToKeep and is later removed.
        if (sliceLengthInMinutes < 0) {
            // NO_VERSIONS: no slice keeps anything
            return RetentionCalculatorAddResult.ADDED;
        }
        // Slice 0 ends just before the newest bound. With a 60-minute interval and newest bound E,
        // timestamps E-3,600,000 to E-1 give slice 0 and E-3,600,001 gives slice 1. The 60_000L
        // keeps the product a long.
        long slice = (newestTimestampExclusiveMs - 1 - version.getVersionTimestamp()) / (sliceLengthInMinutes * 60_000L);
        IBasicVersion held = slices.get(slice);
        // Ties go to the version already held, so a version with an equal timestamp is dropped,
        // not swapped in.
        if (held != null && held.getVersionTimestamp() >= version.getVersionTimestamp()) {
            return RetentionCalculatorAddResult.ADDED_WITH_DROP;
        }
        // The new version replaces any older holder, which thereby leaves the keep set.
        slices.put(slice, version);
        return RetentionCalculatorAddResult.ADDED;
    }

    /**
     * @return the version each slice keeps, oldest first
     */
    public List<IBasicVersion> getVersionsToKeep() {
        List<IBasicVersion> versions = new ArrayList<IBasicVersion>(slices.values());
        versions.sort(Comparator.comparingLong(IBasicVersion::getVersionTimestamp));
        return versions;
    }
}
