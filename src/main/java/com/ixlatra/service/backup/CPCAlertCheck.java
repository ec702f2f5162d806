/*
 * A repeating system check that drains the model's queue of alerts held for the authority, sends
 * each over the peer connection, then saves the model.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.peer.PeerController;
import com.renrilin.watcher.ISystemCheck;

import java.util.List;

/**
 * Sends the alerts the authority could not take when they came (ServiceModel.addCPCAlert) once it is connected;
 * an alert that still cannot go is kept again by PeerController.sendCPCAlert.
 */
public class CPCAlertCheck implements ISystemCheck {

    /**
     * Five minutes in milliseconds: 5 * 60000 = 300000.
     */
    private static final long CHECK_DELAY = 5 * 60000L;

    private final CPService app;

    public CPCAlertCheck(CPService app) {
        this.app = app;
    }

    public long getDelay() {
        return CHECK_DELAY;
    }

    public boolean performCheck() {
        final PeerController peer = app.getPeer();
        final ServiceModel model = app.getModel();
        // Nothing is taken off the queue unless a peer exists, the authority is connected and
        // alerts are waiting, so queued alerts stay until all three hold.
        if (peer == null || !peer.isCPCConnected() || !model.isCPCAlerts()) {
            return true;
        }
        final List<IAlert> alerts = model.takeCPCAlerts();
        for (IAlert alert : alerts) {
            peer.sendCPCAlert(alert);
        }
        // Saved after the sends, so the stored model matches the queue once it has been taken.
        model.save();
        return true;
    }
}
