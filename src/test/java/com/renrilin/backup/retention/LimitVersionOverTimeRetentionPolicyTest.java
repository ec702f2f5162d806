/*
 * Feeds lists of versions, oldest first, to the policy that a RetentionPolicyConfig produces, and
 * checks which ones getVersionsToRemove returns. It covers archive types V1 and V3, with deleted
 * versions kept or not. Every policy is initialized against the same fixed moment, so slice
 * boundaries are measured from the end of that day. shouldRemovedDeletedFile is checked against
 * the real clock instead.
 */
package com.renrilin.backup.retention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.ArchiveGuid;
import com.renrilin.utils.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Which versions of a file the retention policy of a backup set removes, as archive maintenance asks it.
 */
public class LimitVersionOverTimeRetentionPolicyTest {

    private static final long MINUTE = 60_000L;
    private static final long DAY = 24 * 60 * MINUTE;
    private static final FileId FILE = FileId.getFileId("/home/joe/a.txt");

    /**
     * A minimal version where only the timestamp and the deleted flag vary. It is never a
     * directory and its length is always 10.
     */
    private static final class V implements IBasicVersion {
        final long timestamp;
        final boolean deleted;

        V(long timestamp, boolean deleted) {
            this.timestamp = timestamp;
            this.deleted = deleted;
        }

        public long getVersionTimestamp() {
            return timestamp;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public boolean isDirectory() {
            return false;
        }

        public long getSourceLength() {
            return 10;
        }
    }

    /**
     * The fixed moment the policies are calculated against, so slice boundaries do not move
     * between runs.
     */
    private final Date date = new Date(1_710_000_000_000L); // March 2024
    /**
     * The end of that moment's day in the default time zone. All the fixed versions sit relative
     * to it, so the expectations hold in any zone.
     */
    private final long endOfDay = Time.getEndOfDayDatePart(date, false, TimeZone.getDefault()).getTime();

    // oldest first, as maintenance gives them: two on one day 10 days back, then four in the last hour of the day
    private final V a = new V(endOfDay - 10 * DAY - 120 * MINUTE, false);
    private final V b = new V(endOfDay - 10 * DAY - 60 * MINUTE, false);
    private final V c = new V(endOfDay - 20 * MINUTE, false);
    private final V d = new V(endOfDay - 3 * MINUTE, true);
    private final V e = new V(endOfDay - 2 * MINUTE, false);
    private final V f = new V(endOfDay - MINUTE, false);

    /**
     * Builds the policy from a default config, changing only whether deletes are kept and for how
     * long (1440 minutes, one day).
     */
    private LimitVersionOverTimeRetentionPolicy policy(ArchiveType type, boolean keepDeleted) {
        RetentionPolicyConfig config = new RetentionPolicyConfig();
        config.keepDeleted.setValue(keepDeleted);
        config.keepDeletedMinutes.setValue(24 * 60);
        LimitVersionOverTimeRetentionPolicy policy =
                (LimitVersionOverTimeRetentionPolicy) config.getVersionRetentionPolicy();
        // Each policy is initialized with the fixed date, the archive type and guid 7 before it is
        // asked anything.
        policy.initCalculator(date, "test", type, ArchiveGuid.of(7));
        return policy;
    }

    @Test
    public void keepsTheNewestVersionOfEachSliceAndTheDeletes() {
        // default intervals: one version per 15 minutes in the last week, one per day up to 90 days
        LimitVersionOverTimeRetentionPolicy policy = policy(ArchiveType.ARCHIVE_V1, true);
        // The beginning of the previous year is taken as exactly 365 days before the end of the
        // day.
        assertEquals(endOfDay - 365 * DAY, policy.getBeginningOfPrevYear());
        // a and b share a day 10 days back, so only the newer b stays and a goes. c at -20 minutes
        // is alone in its 15-minute slice. d, e and f at -3, -2 and -1 share the last slice: f,
        // the newest, stays, d stays as a kept delete, and e goes.
        assertEquals(Arrays.asList(a, e), policy.getVersionsToRemove(FILE, new ArrayList<V>(Arrays.asList(a, b, c, d, e, f))));
        // A single version is not removed.
        assertEquals(Arrays.asList(), policy.getVersionsToRemove(FILE, new ArrayList<V>(Arrays.asList(f))));
    }

    @Test
    public void version3LimitsDeletesAndDropsAFileDeletedLongerThanKept() {
        LimitVersionOverTimeRetentionPolicy policy = policy(ArchiveType.ARCHIVE_V3, true);
        // Under V3, d, the delete inside the last slice, is removed along with a and e, leaving b,
        // c and f.
        assertEquals(Arrays.asList(a, d, e), policy.getVersionsToRemove(FILE, new ArrayList<V>(Arrays.asList(a, b, c, d, e, f))));

        // These are placed relative to the fixed date rather than the end of the day: a live
        // version three days back and its delete two days back.
        V live = new V(date.getTime() - 3 * DAY, false);
        V deleted = new V(date.getTime() - 2 * DAY, true);
        // With deletes kept, neither version is removed.
        assertEquals(Arrays.asList(), policy.getVersionsToRemove(FILE, new ArrayList<V>(Arrays.asList(live, deleted))));
        policy = policy(ArchiveType.ARCHIVE_V3, false);
        // With deletes not kept and the delete older than the one-day window, both the delete and
        // the live version before it go.
        assertEquals(Arrays.asList(live, deleted), policy.getVersionsToRemove(FILE, new ArrayList<V>(Arrays.asList(live, deleted))));
    }

    @Test
    public void version3DropsAFileDeletedInTheSliceOfItsLastEdit() {
        // edited, then deleted a minute later in the same 15-minute slice, three days back
        V edited = new V(endOfDay - 3 * DAY - 10 * MINUTE, false);
        V deleted = new V(endOfDay - 3 * DAY - 9 * MINUTE, true);
        // The edit at -10 minutes and the delete at -9 minutes fall in one 15-minute slice three
        // days back. With deletes not kept, both versions go.
        assertEquals(Arrays.asList(edited, deleted), policy(ArchiveType.ARCHIVE_V3, false)
                .getVersionsToRemove(FILE, new ArrayList<V>(Arrays.asList(edited, deleted))));
    }

    @Test
    public void removesADeletedFileOnlyWhenDeletesAreNotKeptAndItsTimeIsUp() {
        // These use the real clock rather than the fixed date, as the method compares against now.
        V deletedTwoDaysAgo = new V(System.currentTimeMillis() - 2 * DAY, true);
        V deletedAnHourAgo = new V(System.currentTimeMillis() - 60 * MINUTE, true);
        // With deletes kept, a two-day-old delete stays even though it is past the one-day window.
        assertFalse(policy(ArchiveType.ARCHIVE_V1, true).shouldRemovedDeletedFile(deletedTwoDaysAgo));
        assertTrue(policy(ArchiveType.ARCHIVE_V1, false).shouldRemovedDeletedFile(deletedTwoDaysAgo));
        // With deletes not kept, an hour-old delete is still inside the 1440 minutes and stays,
        // while the two-day-old one above goes.
        assertFalse(policy(ArchiveType.ARCHIVE_V1, false).shouldRemovedDeletedFile(deletedAnHourAgo));
        // A version that is not deleted is not removed this way, even at timestamp 0.
        assertFalse(policy(ArchiveType.ARCHIVE_V1, false).shouldRemovedDeletedFile(new V(0, false)));
    }
}
