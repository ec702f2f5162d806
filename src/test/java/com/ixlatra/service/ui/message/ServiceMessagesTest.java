/*
 * Checks that UI messages make a round trip over a real socket without a CPService. A bare
 * UIServer subclass acts as the service side, and a plain UIClient opened with IServiceMessage as
 * its message type acts as the desktop. Each side queues what it receives, so the test sends a
 * message and polls the other side's queue for up to 10 seconds. A ComputersMessage and a
 * LoginResponseMessage are broadcast to the desktop, then a ControlRestoreMessage goes the other
 * way to the service.
 */
package com.ixlatra.service.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer.DisconnectedCode;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.messaging.ui.UIServer;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The service's messages travel between a UI server (the service) and a UI client of the desktop's message type,
 * with their values, errors and computers.
 */
public class ServiceMessagesTest {

    public static class Service extends UIServer implements IServerReceiver {
        final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        /**
         * The UIServer constructor gets null for its first two arguments; only the location is
         * given.
         */
        Service(Location location) {
            super(null, null, location);
        }

        public void receiveMessage(Message message) {
            received.add(message);
        }
    }

    public static class Desktop implements IClientReceiver {
        final CountDownLatch connected = new CountDownLatch(1);
        final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        public void connected() {
            connected.countDown();
        }

        public void disconnected() {
        }

        public void receiveMessage(Message message) {
            received.add(message);
        }
    }

    @Test
    public void messagesReachTheOtherSideWithTheirValues() throws Exception {
        // Opening and closing a ServerSocket on port 0 finds a free port, which is free again when
        // the Service binds it.
        ServerSocket socket = new ServerSocket(0);
        Location location = new Location("127.0.0.1", socket.getLocalPort());
        socket.close();
        Service service = new Service(location);
        service.start();
        Desktop desktop = new Desktop();
        UIClient client = new UIClient("CPD", desktop, location);
        try {
            client.connect(IServiceMessage.class);
            // The broadcasts are sent only after the connected callback, so the client is already
            // connected when they go out.
            assertTrue(desktop.connected.await(10, TimeUnit.SECONDS));

            Computer computer = new Computer(77, new Location("10.0.0.7", 4242));
            computer.setName("laptop");
            computer.setSelf(true);
            // The name, self flag and disconnected code are all set so the assertions below can
            // check each one after transit.
            computer.setDisconnectedCode(DisconnectedCode.UNREACHABLE);
            service.sendBroadcast(new ComputersMessage(Arrays.asList(computer), true));
            ComputersMessage computers = (ComputersMessage) desktop.received.poll(10, TimeUnit.SECONDS);
            Computer got = computers.getComputers().get(0);
            assertEquals(77, got.getGuid());
            assertEquals("laptop", got.getName());
            assertEquals("10.0.0.7:4242", got.getFullAddress());
            assertTrue(got.isSelf());
            // isCpc was never set, so it must come back false.
            assertFalse(got.isCpc());
            assertEquals(DisconnectedCode.UNREACHABLE, got.getDisconnectedCode());

            LoginResponseMessage login = new LoginResponseMessage();
            // The error carries its id and one parameter, and the other side reports isSuccess as
            // false because of it.
            login.addError(CPErrors.Global.CPC_UNAVAILABLE, "authority:4282");
            login.getProperties().setProperty("cpc.masterHostPort", "master:4282");
            service.sendBroadcast(login);
            LoginResponseMessage gotLogin = (LoginResponseMessage) desktop.received.poll(10, TimeUnit.SECONDS);
            assertFalse(gotLogin.isSuccess());
            CPErrors.Error error = gotLogin.getErrors().get(0);
            assertEquals(CPErrors.Global.CPC_UNAVAILABLE, error.getId());
            assertEquals("authority:4282", error.getParams()[0]);
            assertEquals("master:4282", gotLogin.getProperties().getProperty("cpc.masterHostPort"));

            // This message goes the other way, from client to server, and is identified by restore
            // id 5 and the STOP action.
            client.sendMessage(new ControlRestoreMessage(5, ControlRestoreMessage.Action.STOP));
            ControlRestoreMessage control = (ControlRestoreMessage) service.received.poll(10, TimeUnit.SECONDS);
            assertEquals(5, control.getRestoreId());
            assertEquals(ControlRestoreMessage.Action.STOP, control.getAction());
        } finally {
            // Both ends are stopped in finally, so a failed assertion does not leave the port
            // bound.
            client.stop();
            service.stop();
        }
    }
}
