/*
 * Runs service commands given as text lines through CommandExecutor against live controllers on
 * loopback and checks their effect on connections. started builds an App whose getPeer returns the
 * controller built with it, so a command that looks up the app's peer controller reaches that same
 * instance. The helpers poll for a connection within WAIT, and every controller is stopped after
 * each test.
 */
package com.ixlatra.common.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.peer.AbstractPeerControllerTest.App;
import com.ixlatra.common.peer.AbstractPeerControllerTest.Controller;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.Location;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The typed peer commands, run through the command executor, act on the app's peer controller (two computers on
 * loopback).
 */
public class PeerCommandsTest {

    private static final long WAIT = 15000L;

    private final List<Controller> controllers = new ArrayList<Controller>();

    @After
    public void stopControllers() {
        for (Controller controller : controllers) {
            controller.stop();
        }
    }

    /** A started controller whose app answers it as its peer controller. */
    private Controller started(long guid, int port) throws Exception {
        // The one-element array lets the anonymous App refer to a controller created only after
        // the App itself; getPeer returns null until the assignment is done.
        final Controller[] self = new Controller[1];
        self[0] = new Controller(new App(guid, port) {
            @Override
            public AbstractPeerController getPeer() {
                return self[0];
            }
        });
        controllers.add(self[0]);
        self[0].start();
        return self[0];
    }

    private static void run(Controller controller, String line) {
        // The line must give exactly one result, and it must succeed; a failure message carries
        // the line and the command's result text.
        final List<CommandResult> results = new CommandExecutor(controller.app, ServiceCommand.class).runAll(line);
        assertEquals(1, results.size());
        assertTrue(line + ": " + results.get(0).getResult(), results.get(0).isSuccess());
    }

    private static boolean connectedWithin(Controller controller, long guid) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + WAIT;
        while (!controller.isConnected(guid) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return controller.isConnected(guid);
    }

    private static int freePort() throws IOException {
        // Lets the system pick a free port and closes it again so a controller can bind it next.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void reconnectGivesTheComputerANewSession() throws Exception {
        final Controller a = started(2001, freePort());
        final Controller b = started(2002, freePort());
        b.peer.getPeerGroup().addPeer(a.app.getMyComputer());
        assertTrue(b.connect(2001, WAIT));
        final ISession first = b.getRemotePeer(2001).getSession();

        // The reconnect command drops and reopens the connection to 2001, so the session
        // afterwards must be a different object from the first.
        run(b, "reconnect 2001");
        assertTrue(connectedWithin(b, 2001));
        assertNotSame(first, b.getRemotePeer(2001).getSession());
    }

    @Test
    public void resetConnectAttemptsRetriesAnUnreachableComputerAtOnce() throws Exception {
        final int port = freePort();
        final Controller b = started(2002, freePort());
        final Location at = new Location("127.0.0.1", port);
        // Guid 2001 is bound to port, where nothing listens until 2001 is started below.
        b.peer.getPeerGroup().connectPeer(new Computer(2001, at), at, null); // kept connected: tried now, fails
        final long deadline = System.currentTimeMillis() + WAIT;
        // Waits until the failed attempt has set a retry time.
        while (b.getNextRetryTime(2001) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // the next attempt is a minute away; the computer comes up now
        assertTrue(b.getNextRetryTime(2001) > System.currentTimeMillis() + WAIT);
        // A controller for 2001 now listens on the very port the failed attempt used.
        started(2001, port);

        // The command makes b retry at once instead of waiting for the scheduled time.
        run(b, "resetConnectAttempts");
        assertTrue(connectedWithin(b, 2001));
    }
}
