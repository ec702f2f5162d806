/*
 * A system check whose delay is always RETRY_DELAY milliseconds. Each time it runs, it starts
 * another auto-registration when the peer controller exists and says one is still due.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.renrilin.watcher.ISystemCheck;

/**
 * Tries the automatic registration again every minute while it is still to be done (PeerController.isAutoRegister:
 * a channel partner's computer not yet registered); an attempt under way is not repeated (PeerController).
 */
public class CPCAutoRegisterRetry implements ISystemCheck {

    /**
     * One minute, in milliseconds.
     */
    private static final long RETRY_DELAY = 60000L;

    private final CPService app;

    public CPCAutoRegisterRetry(CPService app) {
        this.app = app;
    }

    public long getDelay() {
        return RETRY_DELAY;
    }

    public boolean performCheck() {
        final PeerController peer = app.getPeer();
        // The peer controller can be null, e.g. before it has been created, and then nothing is
        // tried.
        if (peer != null && peer.isAutoRegister()) {
            peer.autoRegister();
        }
        // Returns true every time, whether or not an attempt was started.
        return true;
    }
}
