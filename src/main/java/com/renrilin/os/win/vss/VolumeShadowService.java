/*
 * A singleton that decides once, under its own lock, whether shadow copies can be used. On Windows
 * it runs the vssadmin command that lists providers, treats a result of 0 as available, and caches
 * that answer for every later call. A failure to run the command is logged at INFO and leaves the
 * cached answer false. Cleanup only logs, because nothing here creates shadow copies.
 */
package com.renrilin.os.win.vss;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Windows volume shadow copy service as the backup sees it: whether it can be used on this computer (its
 * providers answer), and the cleanup of the shadow copies the backup left behind.
 */
public final class VolumeShadowService {

    private static final Logger log = Logger.getLogger(VolumeShadowService.class.getName());

    private static final VolumeShadowService INSTANCE = new VolumeShadowService();

    /**
     * Null until isAvailable first runs, then the cached answer; guarded by the instance lock.
     */
    private Boolean available;

    private VolumeShadowService() {
    }

    public static VolumeShadowService getInstance() {
        return INSTANCE;
    }

    /**
     * Windows only: the shadow copy service answers with its providers (asked once).
     */
    public synchronized boolean isAvailable() {
        if (available == null) {
            // Set to false first, so a non-Windows system or a thrown exception still leaves a
            // cached false and the command never runs again.
            available = Boolean.FALSE;
            if (SystemProperties.isOs(Os.Windows)) {
                try {
                    available = new SystemCommandRunner("vssadmin", "list", "providers").start() == 0;
                } catch (Exception e) {
                    log.log(Level.INFO, "Volume shadow copy service unavailable, " + e, e);
                }
            }
        }
        return available;
    }

    /**
     * Removes the shadow copies the backup left behind. The backup opens no shadow copy through this service,
     * so none is left to remove; system shadow copies are never touched.
     */
    public void cleanup() {
        log.fine("No shadow copies of the backup to clean up.");
    }
}
