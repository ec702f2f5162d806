/*
 * A system check whose getDelay reports the current wait between connection attempts to the
 * authority. performCheck doubles the wait after each failed attempt, up to MAX_DELAY, and sets it
 * back to MIN_DELAY after a success or when no attempt is needed. The delay is read and written
 * under the object's lock, so connected() from another thread and a running check do not conflict.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

/**
 * Keeps this computer connected to the authority while it is authorized (or is to be authorized again): when the
 * authority is not connected it connects, waiting twice as long after each failed attempt (1 minute up to 1 hour);
 * connected() starts the waits again from the shortest.
 */
public class CPCConnectCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(CPCConnectCheck.class.getName());

    private static final long MIN_DELAY = 60000L;
    /**
     * One hour, in milliseconds: the cap on the doubling.
     */
    private static final long MAX_DELAY = 60 * 60000L;

    private final CPService app;
    private long delay = MIN_DELAY;

    public CPCConnectCheck(CPService app) {
        this.app = app;
    }

    /**
     * The authority was (again) put among the peers: the next attempts wait the shortest time.
     */
    public synchronized void connected() {
        delay = MIN_DELAY;
    }

    public synchronized long getDelay() {
        return delay;
    }

    public boolean performCheck() {
        final PeerController peer = app.getPeer();
        // No attempt is made when there is no peer controller, when the computer is neither
        // authorized nor due for reauthorization, or when the authority is already connected. Each
        // of these sets the wait back to the minimum.
        if (peer == null || !(app.getModel().isAuthorized() || peer.isReauthorize()) || peer.isCPCConnected()) {
            connected();
            return true;
        }
        // A null result from connectCPC(false) counts as a failed attempt. The call runs outside
        // the lock, so getDelay and connected() are not held up while it connects.
        final boolean ok = peer.connectCPC(false) != null;
        synchronized (this) {
            // Example: successive failures wait 1, 2, 4, 8, 16 and 32 minutes. The next doubling,
            // 64, is capped at 60, and every later failure stays at 60 minutes.
            delay = ok ? MIN_DELAY : Math.min(delay * 2, MAX_DELAY);
        }
        if (!ok) {
            log.info("CPC not connected, next attempt in " + getDelay() / 1000 + "s");
        }
        return true;
    }
}
