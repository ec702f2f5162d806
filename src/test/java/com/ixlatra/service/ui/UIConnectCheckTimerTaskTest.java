/*
 * Checks UIConnectCheckTimerTask.check against a real loopback listener. It must return true while
 * the ServerSocket is open and false after try-with-resources has closed it. The system chooses
 * the port through port 0.
 */
package com.ixlatra.service.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.Location;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * The UI connect check passes while the UI socket takes connections and fails once it no longer listens.
 */
public class UIConnectCheckTimerTaskTest {

    @Test
    public void checksThatTheUiSocketTakesConnections() throws Exception {
        final int port;
        final UIConnectCheckTimerTask task;
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            task = new UIConnectCheckTimerTask(new Location("127.0.0.1:" + port));
            assertTrue(task.check());
        }
        assertFalse(task.check());
    }
}
