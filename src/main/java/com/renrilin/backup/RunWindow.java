/*
 * Decides whether a moment falls inside a backup window and when the next window opens. within
 * parses both times, turns the moment into minutes since midnight and compares; the part of an
 * overnight window after midnight counts toward the day the window started. getNextRunTime first
 * asks within, then walks forward day by day from the start time. The day set is copied into an
 * EnumSet and handed out read-only.
 */
package com.renrilin.backup;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import com.renrilin.utils.Weekday;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

/**
 * When backup may run: always, or between a start and an end time of day ("HH:mm"; an end at or before the start
 * runs past midnight) on the given days of the week (the day the window starts). The times are kept as text, so a
 * bad one shows only when the window is used (ParseException).
 */
public class RunWindow implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int MINUTES_A_DAY = 24 * 60;

    private final boolean always;
    private final String startTimeOfDay;
    private final String endTimeOfDay;
    private final Set<Weekday> days;

    public RunWindow(boolean always, String startTimeOfDay, String endTimeOfDay, Set<Weekday> days) {
        this.always = always;
        this.startTimeOfDay = startTimeOfDay;
        this.endTimeOfDay = endTimeOfDay;
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, hence the
        // empty branch; the copy also keeps later changes to the caller's set out of the window.
        this.days = days.isEmpty() ? EnumSet.noneOf(Weekday.class) : EnumSet.copyOf(days);
    }

    public boolean isAlways() {
        return always;
    }

    public String getStartTimeOfDay() {
        return startTimeOfDay;
    }

    public String getEndTimeOfDay() {
        return endTimeOfDay;
    }

    public Set<Weekday> getDays() {
        return Collections.unmodifiableSet(days);
    }

    /**
     * @return true when backup may run now
     */
    public boolean within() throws ParseException {
        // An always window returns before any parsing, so its times are never checked.
        return always || within(new Date());
    }

    /**
     * @return the given time when backup may run then, else the start of the next window after it; empty when the
     *         window has no days
     */
    public Optional<Date> getNextRunTime(Date date) throws ParseException {
        // Inside a window now: the given time itself is the answer.
        if (always || within(date)) {
            return Optional.of(date);
        }
        // Without days no window ever opens, so there is no next run.
        if (days.isEmpty()) {
            return Optional.empty();
        }
        // Starts from today's date at the start time, with seconds and milliseconds zeroed.
        final int start = parseMinutes(startTimeOfDay);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, start / 60);
        cal.set(Calendar.MINUTE, start % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Eight tries cover today and a full week after it. Example: days {Monday}, 09:00-12:00,
        // asked Monday 13:00. Today's 09:00 is already past, so the loop reaches next Monday 09:00
        // at i = 7.
        for (int i = 0; i < 8; i++) {
            // after is strict, so a start time equal to or earlier than the given time is skipped.
            if (cal.getTime().after(date) && isDay(cal.get(Calendar.DAY_OF_WEEK))) {
                return Optional.of(cal.getTime());
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return Optional.empty();
    }

    private boolean within(Date date) throws ParseException {
        final int start = parseMinutes(startTimeOfDay);
        final int end = parseMinutes(endTimeOfDay);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Minutes since midnight, seconds ignored: 17:45 gives 1065.
        final int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        // Same-day window, with the end excluded. For 09:00-17:00, minutes 540 through 1019 pass.
        if (start < end) {
            return now >= start && now < end && isDay(cal.get(Calendar.DAY_OF_WEEK));
        }
        // past midnight: the late part belongs to today's window, the early part to yesterday's
        if (now >= start) {
            return isDay(cal.get(Calendar.DAY_OF_WEEK));
        }
        if (now < end) {
            cal.add(Calendar.DAY_OF_MONTH, -1);
            return isDay(cal.get(Calendar.DAY_OF_WEEK));
        }
        return false;
    }

    private boolean isDay(int dayOfWeek) {
        // Calendar numbers days from SUNDAY = 1, so this gives 0-6 and takes the Weekday at that
        // position; it depends on Weekday's declaration order.
        return days.contains(Weekday.values()[dayOfWeek - Calendar.SUNDAY]);
    }

    private static int parseMinutes(String timeOfDay) throws ParseException {
        if (timeOfDay == null) {
            throw new ParseException("No time of day", 0);
        }
        // A new SimpleDateFormat on every call, as instances are not thread-safe and this method
        // is static. Non-lenient parsing rejects an hour such as 25 or a minute such as 75.
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setLenient(false);
        final Calendar cal = Calendar.getInstance();
        cal.setTime(format.parse(timeOfDay));
        // The parsed Date is read back in the same default zone, so hour and minute come out as
        // written: "08:30" gives 510.
        return (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) % MINUTES_A_DAY;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RunWindow)) {
            return false;
        }
        final RunWindow other = (RunWindow) o;
        // String.valueOf lets two null times compare equal without a NullPointerException.
        return always == other.always && String.valueOf(startTimeOfDay).equals(String.valueOf(other.startTimeOfDay))
                && String.valueOf(endTimeOfDay).equals(String.valueOf(other.endTimeOfDay))
                && days.equals(other.days);
    }

    @Override
    public int hashCode() {
        // Uses always, the start time and the days but not the end time. Equal windows still hash
        // equal, since equals compares all four.
        return (always ? 1 : 0) + 31 * String.valueOf(startTimeOfDay).hashCode() + 17 * days.hashCode();
    }

    @Override
    public String toString() {
        // An always window prints without its times and days.
        return "RunWindow[" + (always ? "always" : startTimeOfDay + "-" + endTimeOfDay + " days="
                + days) + "]";
    }
}
