/*
 * Runs registered checks on a background worker once each check's own delay has passed since it
 * was added. addSystemCheck registers a check and starts the worker on first use. The worker calls
 * runCheck and then waits checkDelay milliseconds, so a check runs at the first pass after its
 * delay expires. runCheck takes due entries out of the shared list under the monitor lock and
 * performs them outside it. A check returning true is re-added with a fresh timestamp, which makes
 * it recurring.
 */
package com.renrilin.watcher;

import com.renrilin.logging.SystemOut;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemWatcher {

    private static final Logger log = Logger.getLogger(SystemWatcher.class.getName());

    /**
     * Guards checks, started and the replacement of worker; the worker's own monitor serves only
     * its timed wait.
     */
    private static Monitor monitor = new Monitor();
    private static List<Entry> checks = new ArrayList<Entry>();
    private static Worker worker = new Worker();
    /**
     * Due checks are found only at passes, so with this default a check of delay 90000 added just
     * after a pass runs about 120000 ms later.
     */
    private static long checkDelay = 60000;
    private static boolean started;

    public static void start() {
        synchronized (monitor) {
            if (!started) {
                started = true;
                worker.start();
            }
        }
    }

    public static void stop() {
        synchronized (monitor) {
            if (started) {
                worker.stop();
                // a later start() runs a new worker (a restart) with the checks its start adds; the old
                // worker's ending thread cannot stop the new one
                worker = new Worker();
                started = false;
                checks.clear();
            } else
                log.warning("Attempting to stop and SystemWatcher NOT started!");
        }
        SystemOut.info(SystemWatcher.class, "stop", "SystemWatcher stopped.");
    }

    public static void setCheckDelay(long checkDelay) {
        SystemWatcher.checkDelay = checkDelay;
        worker.wakeup();
    }

    public static void addSystemCheck(ISystemCheck systemCheck) {
        synchronized (monitor) {
            // Each call appends a new entry, even for a check already present, and the timestamp
            // restarts its delay; runCheck's re-adding relies on this.
            checks.add(new Entry(System.currentTimeMillis(), systemCheck));
            if (!started)
                start();
        }
    }

    public static void removeSystemCheck(ISystemCheck systemCheck) {
        synchronized (monitor) {
            // Matches by identity, so every entry for that instance goes, duplicates included.
            checks.removeIf(entry -> entry.check == systemCheck);
        }
    }

    /**
     * Logs the watcher's state and each waiting check with its delay and how long ago it was added ("dump all").
     */
    public static void log() {
        synchronized (monitor) {
            long now = System.currentTimeMillis();
            log.config("SystemWatcher: started=" + started + ", checkDelay=" + checkDelay + "ms, checks=" + checks.size());
            for (Entry entry : checks) {
                long delay;
                try {
                    delay = entry.check.getDelay();
                } catch (Throwable e) {
                    // -1 marks a check whose getDelay threw, so one bad check does not end the
                    // dump.
                    delay = -1;
                }
                log.config("  " + entry.check + ", delay=" + delay + "ms, added " + (now - entry.addedTz) + "ms ago");
            }
        }
    }

    private static void runCheck() {
        Collection<ISystemCheck> toCheck = new ArrayList<ISystemCheck>();
        synchronized (monitor) {
            long now = System.currentTimeMillis();
            Iterator<Entry> iter = checks.iterator();
            while (iter.hasNext()) {
                Entry entry = iter.next();
                try {
                    long delay = entry.check.getDelay();
                    if (now - entry.addedTz >= delay) {
                        // Removing before performing means a check runs at most once per pass and
                        // is dropped unless it returns true.
                        iter.remove();
                        toCheck.add(entry.check);
                    }
                } catch (Throwable e) {
                    log.log(Level.SEVERE, "Unexpected Throwable getting system check delay! " + e + ", entry=" + entry,
                            e);
                }
            }
        }
        // Checks run outside the lock so a slow check does not block add, remove or stop, and so
        // addSystemCheck can take the lock again.
        for (ISystemCheck check : toCheck)
            try {
                if (check.performCheck())
                    addSystemCheck(check);
            } catch (Throwable e) {
                log.log(Level.SEVERE, "Unexpected Throwable performing system check! " + e + ", check=" + check, e);
            }
    }

    private static class Entry {

        private final long addedTz;
        private final ISystemCheck check;

        public Entry(long addedTz, ISystemCheck check) {
            this.addedTz = addedTz;
            this.check = check;
        }
    }

    private static class Worker extends AWorker {

        public Worker() {
            super("SystemWatcher");
        }

        protected void doWork() throws Exception {
            runCheck();
            synchronized (this) {
                wait(checkDelay);
            }
        }

        protected boolean handleException(Throwable e) {
            log.log(Level.WARNING, "Exception in system watcher worker " + e, e);
            return true;
        }

        public void start() {
            super.start(true);
        }
    }

    /**
     * Empty type whose single instance serves only as the lock.
     */
    private static class Monitor {
    }

}
