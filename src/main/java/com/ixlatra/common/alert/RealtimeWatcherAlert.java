/*
 * Passes the OS code string as the only AAlert argument; the GUID constant stays the simple class
 * name whatever code is given.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that the real-time file watcher is not available on this system (its OS code is the text's
 * parameter), so changes are found by scans only.
 */
public class RealtimeWatcherAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = RealtimeWatcherAlert.class.getSimpleName();

    public RealtimeWatcherAlert(String osCode) {
        super(osCode);
    }
}
