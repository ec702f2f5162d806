/*
 * Schedules and runs periodic reauthorization as a system check. getDelay picks the wait before
 * the next check from the model's state and license, and performCheck calls Authorizer.reauthorize
 * only when a model exists.
 */
package com.ixlatra.service.peer;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.watcher.ISystemCheck;

import java.util.logging.Logger;

public class ReauthorizeCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(ReauthorizeCheck.class.getName());

    /**
     * 15 minutes
     */
    private static final long NO_PERMISSION_DELAY = 900000L;
    /**
     * 1 minute
     */
    private static final long NEED_MODEL_DELAY = 60000L;

    private final CPService app;

    public ReauthorizeCheck(final CPService app) {
        this.app = app;
    }

    @Override
    public long getDelay() {
        // Without a model the next check comes after fifteen minutes.
        long reauthorizeInterval = NO_PERMISSION_DELAY;
        ServiceModel sm = app.getModel();
        if (sm != null) {
            reauthorizeInterval = sm.getAppState().getReauthorizeInterval();
            // anything below one day is not the default
            if (reauthorizeInterval < 86400000L) {
                log.info("REAUTH::CHECK: Non-default interval, reauthorizeInterval=" + reauthorizeInterval);
            }
            boolean reauthorize = (sm.isAuthenticated() && !sm.isAuthorized());
            // Being authenticated but not authorized shortens any longer interval to one minute.
            if (reauthorize && reauthorizeInterval > NEED_MODEL_DELAY) {
                reauthorizeInterval = NEED_MODEL_DELAY;
                log.info("REAUTH::CHECK: authenticated but not authorized, need model, reauthorizeInterval=" +
                        reauthorizeInterval);
            }
            // A long interval drops to fifteen minutes when the license lacks backup permission
            // yet destinations are in use; for example, a one-day interval of 86400000 becomes
            // 900000.
            if (reauthorizeInterval > NO_PERMISSION_DELAY) {
                boolean noBackup = !sm.getLicense().isAuthorized(C42PermissionBackup.Backup.BACKUP);
                if (noBackup) {
                    boolean hasDestinationsInUse = sm.getSocial().hasDestinationsInUse();
                    if (hasDestinationsInUse) {
                        reauthorizeInterval = NO_PERMISSION_DELAY;
                    }
                }
            }
        } else {
            log.info("REAUTH::CHECK: No model, reauthorizeInterval=" + reauthorizeInterval);
        }

        return reauthorizeInterval;
    }

    @Override
    public boolean performCheck() {
        ServiceModel sm = app.getModel();
        if (sm != null) {
            Authorizer.reauthorize();
        }

        // Reports success even when no model exists and nothing was done.
        return true;
    }

}
