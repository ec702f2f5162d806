/*
 * Keeps the started flag, the run window and the pause end time under the object's lock.
 * performCheck turns them into one decision and calls the controller outside the lock. Each setter
 * only changes state, and with immediately true it also runs performCheck at once; otherwise the
 * change waits for the next check. Nothing reaches the controller before start.
 */
package com.ixlatra.service.backup;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

/**
 * When the backup may run: always, or each day between a start and an end time of day (the config's run window),
 * and not while the user paused it. Run by SystemWatcher (and at once when asked), it enables the controller's
 * backup inside the schedule and disables it (PAUSED or DISABLED) outside.
 */
public class BackupSchedule implements ISystemCheck {

    private static final Logger log = Logger.getLogger(BackupSchedule.class.getName());

    /**
     * Returned by getDelay as one minute.
     */
    private static final long CHECK_DELAY = 60000L;

    private final BackupController bc;

    private boolean started;
    private boolean always = true;
    /** Minutes of the day the window opens and closes at (a window that closes before it opens spans midnight). */
    private int startMinute;
    private int endMinute;
    /**
     * An absolute time in millis; 0 or any past time means not paused, so a pause ends by itself
     * without a reset.
     */
    private long resumeSystemTime;
    private boolean systemBusy;

    public BackupSchedule(BackupController bc) {
        this.bc = bc;
    }

    /**
     * @param immediately apply the schedule now, not at the next check
     */
    public void start(boolean immediately) {
        // The lock is released before performCheck, which takes it again itself.
        synchronized (this) {
            started = true;
        }
        if (immediately) {
            performCheck();
        }
    }

    public void setScheduleAlways(boolean immediately) {
        synchronized (this) {
            always = true;
        }
        if (immediately) {
            performCheck();
        }
    }

    /**
     * @param start the time of day the backup may start, "HH:mm"
     * @param end the time of day it must stop, "HH:mm"
     */
    public void setSchedule(String start, String end, boolean immediately) throws ParseException {
        // Both times are parsed before the lock, so a ParseException leaves the previous schedule
        // unchanged.
        final int s = minuteOfDay(start);
        final int e = minuteOfDay(end);
        synchronized (this) {
            always = false;
            startMinute = s;
            endMinute = e;
        }
        if (immediately) {
            performCheck();
        }
    }

    private static int minuteOfDay(String timeOfDay) throws ParseException {
        final Calendar c = Calendar.getInstance();
        // Read back in the default time zone, the same zone the parse used: "08:30" gives 8*60+30
        // = 510. The format is lenient, so "25:00" rolls over to 60.
        c.setTime(new SimpleDateFormat("HH:mm").parse(timeOfDay));
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /**
     * Pauses the backup for the time given.
     */
    public void pauseSystem(long durationInMillis, boolean immediately) {
        synchronized (this) {
            // The pause counts from now; a second call replaces the end time rather than adding to
            // it.
            resumeSystemTime = Time.getNowInMillis() + durationInMillis;
        }
        if (immediately) {
            performCheck();
        }
    }

    public void resumeSystem(boolean immediately) {
        synchronized (this) {
            resumeSystemTime = 0;
        }
        if (immediately) {
            performCheck();
        }
    }

    public synchronized boolean isSystemPaused() {
        return resumeSystemTime > Time.getNowInMillis();
    }

    /**
     * The time the pause ends, 0 when not paused.
     */
    public synchronized long getResumeSystemTime() {
        return isSystemPaused() ? resumeSystemTime : 0;
    }

    public synchronized void setSystemBusy(boolean systemBusy) {
        this.systemBusy = systemBusy;
    }

    public synchronized boolean isSystemBusy() {
        return systemBusy;
    }

    /**
     * True when the backup may run now: started, inside the window and not paused.
     */
    public synchronized boolean isRunning() {
        return started && !isSystemPaused() && isWithinWindow();
    }

    private boolean isWithinWindow() {
        // Equal start and end, such as "00:00" to "00:00", mean the whole day.
        if (always || startMinute == endMinute) {
            return true;
        }
        final Calendar now = Calendar.getInstance();
        now.setTimeInMillis(Time.getNowInMillis());
        final int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // For 22:00 to 06:00 (1320 to 360), the window spans midnight: 23:00 (1380) and 05:00
        // (300) are inside, 12:00 (720) is not, and the end minute itself is outside.
        return startMinute < endMinute ? minute >= startMinute && minute < endMinute
                : minute >= startMinute || minute < endMinute;
    }

    public long getDelay() {
        return CHECK_DELAY;
    }

    public boolean performCheck() {
        final boolean run;
        final boolean paused;
        synchronized (this) {
            if (!started) {
                return true;
            }
            run = isRunning();
            paused = isSystemPaused();
        }
        // The reason is PAUSED while a pause runs, else DISABLED, also outside the window; it is
        // passed even when run is true.
        bc.enableBackup(run, paused ? BackupNotReadyCode.PAUSED : BackupNotReadyCode.DISABLED);
        return true;
    }

    public synchronized void log() {
        // Minutes print without padding, so 540 shows as 9:0.
        log.config("BackupSchedule.started=" + started + ", always=" + always + ", start=" + startMinute / 60 + ":"
                + startMinute % 60 + ", end=" + endMinute / 60 + ":" + endMinute % 60 + ", resumeSystemTime="
                + resumeSystemTime + ", systemBusy=" + systemBusy + ", running=" + isRunning());
    }
}
