/*
 * Detects time the machine spent asleep by checking once a minute how long it has really been
 * since the last run. It adds any gap, in whole minutes, to a sleep counter kept in the app state.
 * The counter and the last awake time are written back on each run, and the model is saved at most
 * once every eight hours.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.CPService;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemSleepCheck implements ISystemCheck {
	private static final Logger log = Logger.getLogger(SystemSleepCheck.class.getName());
	private static final long DELAY = 60000L;
    /**
     * Integer division gives 600 ms, so a run more than 0.6 s late counts as sleep.
     */
    private static final double ACCEPTABLE_DELTA = DELAY / 100;
    private static final long SAVE_DELAY = 28800000L;
    private final CPService app;
	private int sleepMinutes = 0;
	private long activeTime = 0;
	private long lastSaved;

	public SystemSleepCheck(CPService app) {
		this.app = app;
	}
	
	public void reset() {
		this.sleepMinutes = 0;
	}

	public int getSleepMinutes() {
		return sleepMinutes;
	}

	/** The sleep minutes the command 'sleep N' sets (for a test of the backup status rules). */
	public void setSleepMinutes(int sleepMinutes) {
		this.sleepMinutes = sleepMinutes;
	}
	
	@Override
	public long getDelay() {
		return DELAY;
	}

	@Override
	public boolean performCheck() {
		// Seeds from the persisted state on the first run, so sleep across a restart is counted.
		if (activeTime < 1) {
			sleepMinutes = app.getModel().getAppState().getSleepMinutes();
			activeTime = app.getModel().getAppState().getAwakeTime();
		}
		long now = Time.getNowInMillis();
		if (activeTime > 0) {
			long diff = now - activeTime;
			// if the diff exceeds Delay by more than ACCEPTABLE_DELTA then we were sleeping
            if ((diff - DELAY) > ACCEPTABLE_DELTA) {
				// The whole gap is counted: a diff of 185,000 ms exceeds 60,000 by 125,000, which
				// is above 600, and adds 185,000/60,000 = 3 minutes.
				sleepMinutes += diff / 60000L;
			}
			if (log.isLoggable(Level.FINER)) {
				log.log(Level.FINER, "MinutesSleeping={0}, Diff={1}, Delta={2}, Delay={3}", new Object[] {sleepMinutes, diff, ACCEPTABLE_DELTA, DELAY});
			}
		}
		activeTime = now;
		app.getModel().getAppState().markAwakeTime(activeTime, sleepMinutes);
        // lastSaved starts at 0, so the first run always saves.
        if ((now - lastSaved) > SAVE_DELAY) {
            app.getModel().save();
            lastSaved = now;
        }
		return true;
	}
}
