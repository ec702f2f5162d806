/*
 * Checks CPRule.isScanTimeWithinBackupSchedule against run windows on every weekday, including a
 * window that crosses midnight and a time that does not parse.
 */
package com.ixlatra.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.RunWindow;
import com.renrilin.utils.Weekday;

import java.util.EnumSet;

import org.junit.Test;

/**
 * The daily scan time against the backup's run window (the backup controller moves a scan time outside it).
 */
public class CPRuleScheduleTest {

    /**
     * A window that is not always on, from start to end on all seven weekdays.
     */
    private static RunWindow window(String start, String end) {
        return new RunWindow(false, start, end, EnumSet.allOf(Weekday.class));
    }

    @Test
    public void scanTimeWithinTheRunWindow() {
        // With the first flag set, 03:00 counts as inside although it lies outside 09:00 to 17:00.
        assertTrue(CPRule.isScanTimeWithinBackupSchedule(new RunWindow(true, "09:00", "17:00", EnumSet.allOf(Weekday.class)), "03:00"));
        assertTrue(CPRule.isScanTimeWithinBackupSchedule(window("09:00", "17:00"), "09:00"));
        // The start is inclusive and the end exclusive: 09:00 is inside, 17:00 is not.
        assertFalse(CPRule.isScanTimeWithinBackupSchedule(window("09:00", "17:00"), "17:00"));
        // The window from 22:00 to 06:00 wraps past midnight: 03:00 is inside, 12:00 is not.
        assertTrue(CPRule.isScanTimeWithinBackupSchedule(window("22:00", "06:00"), "03:00"));
        assertFalse(CPRule.isScanTimeWithinBackupSchedule(window("22:00", "06:00"), "12:00"));
        // A time that cannot be parsed counts as outside.
        assertFalse(CPRule.isScanTimeWithinBackupSchedule(window("09:00", "17:00"), "noon"));
    }
}
