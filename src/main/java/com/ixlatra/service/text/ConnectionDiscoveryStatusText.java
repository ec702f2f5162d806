/*
 * Chooses one of four text keys by the state of the connection discovery, and adds the end time of
 * the last run where there was one.
 */
package com.ixlatra.service.text;

import com.ixlatra.common.net.ConnectionDiscoveryStatus;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;

/**
 * The line the network settings show for the connection discovery status.
 */
public final class ConnectionDiscoveryStatusText {

    private ConnectionDiscoveryStatusText() {
    }

    public static String getStatusLine(ConnectionDiscoveryStatus status) {
        // A status that is not running and has a last end time of 0 has never finished a run, so
        // it reads the same as no status at all.
        if (status == null || (!status.isRunning() && status.getLastEndTime() == 0)) {
            return CPText.getString("ConnectionDiscoveryStatus.notRun");
        } else if (status.isRunning()) {
            return CPText.getString("ConnectionDiscoveryStatus.running");
        } else if (status.isSuccess()) {
            // A run that finished and succeeded shows its end time as a long date.
            return CPText.getString("ConnectionDiscoveryStatus.success", CPFormatter.getLongDateString(status.getLastEndTime()));
        }
        // Every other finished run falls through to here, e.g. isSuccess false with a last end
        // time that is not zero.
        return CPText.getString("ConnectionDiscoveryStatus.failed", CPFormatter.getLongDateString(status.getLastEndTime()));
    }
}
