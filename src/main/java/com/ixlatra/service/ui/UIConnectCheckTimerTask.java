/*
 * A TimerTask that, each time it runs, opens a socket to the UI location and closes it again. A
 * connection refused or not made within CONNECT_TIMEOUT is logged as a warning. check() returns
 * the outcome as a boolean, which run() ignores.
 */
package com.ixlatra.service.ui;

import com.renrilin.messaging.ILocation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, each time its Timer runs it, that the service's UI socket still takes connections, as the desktop and the
 * tray connect to it; a failed check is logged.
 */
public class UIConnectCheckTimerTask extends TimerTask {

    private static final Logger log = Logger.getLogger(UIConnectCheckTimerTask.class.getName());

    /**
     * Ten seconds, in milliseconds, the most Socket.connect waits.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private final ILocation location;

    public UIConnectCheckTimerTask(ILocation location) {
        this.location = location;
    }

    @Override
    public void run() {
        // The result only matters to direct callers of check(); here its log line is the only
        // trace.
        check();
    }

    /**
     * @return true when a connection to the UI socket was made
     */
    boolean check() {
        // try-with-resources closes the probe socket at once; nothing is sent over it.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(location.getAddress(), location.getPort()), CONNECT_TIMEOUT);
            log.finest("UI connect check OK, " + location.getFullAddress());
            return true;
        } catch (IOException e) {
            // Covers a refused connection and a timeout alike, since SocketTimeoutException is an
            // IOException.
            log.log(Level.WARNING, "UI connect check FAILED, unable to connect to " + location.getFullAddress() + ", " + e);
            return false;
        }
    }
}
