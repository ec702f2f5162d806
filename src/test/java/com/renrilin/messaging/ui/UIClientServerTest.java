/*
 * Runs a UIServer and a UIClient over loopback and checks three kinds of traffic. A plain message
 * goes from client to server, a broadcast goes from server to client, and a request travels to the
 * server and comes back with the context string the client attached. The client connects for the
 * ITestUIMessage type only, and all three test message classes implement it. The Server and Client
 * receivers each have one receiveMessage overload per message class plus a catch-all Message
 * overload that records "other ...". If a message lands on the wrong overload, the recorded string
 * differs and the check fails. Queues and latches carry results back to the test thread. Stopping
 * both ends must fire the client's disconnected callback.
 */
package com.renrilin.messaging.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UIClientServerTest {

    /** The message type this test's client takes. */
    public interface ITestUIMessage extends ISessionMessage {
    }

    /**
     * Its private text is read directly by Server and Client, which Java allows because they are
     * nested in the same top-level class.
     */
    public static class HelloMessage extends Message implements ITestUIMessage {
        private static final long serialVersionUID = 5012233419875508961L;
        private String text;

        public HelloMessage() {
        }

        public HelloMessage(String text) {
            this.text = text;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    /**
     * fromObject copies text from another EchoRequest; passing any other type throws
     * ClassCastException at the cast.
     */
    public static class EchoRequest extends RequestMessage implements ITestUIMessage {
        private static final long serialVersionUID = -3379260182317454227L;
        private String text;

        public EchoRequest() {
        }

        public EchoRequest(String text) {
            this.text = text;
        }

        public void fromObject(Object obj) {
            text = ((EchoRequest) obj).text;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    public static class EchoResponse extends ResponseMessage implements ITestUIMessage {
        private static final long serialVersionUID = 2887713500125336722L;
        private String text;

        public EchoResponse() {
        }

        public EchoResponse(String text) {
            this.text = text;
        }

        public void fromObject(Object obj) {
            text = ((EchoResponse) obj).text;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    /**
     * Records each HelloMessage it receives and answers each EchoRequest; any message dispatched
     * to the generic overload shows up as an "other" entry.
     */
    public static class Server extends UIServer implements IServerReceiver {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public Server(Location location) {
            super(null, null, location);
        }

        public void receiveMessage(Message message) {
            received.add("other " + message);
        }

        public void receiveMessage(HelloMessage message) {
            received.add("hello " + message.text);
        }

        public void receiveMessage(EchoRequest request) {
            // Passing the request to sendResponse is what lets the client read the request's
            // context from the response; for "ping" the reply text is "echo ping".
            sendResponse(request, new EchoResponse("echo " + request.text));
        }
    }

    /**
     * Client-side callbacks: the two latches count the first connect and the first disconnect, and
     * messages are turned into strings that the test compares.
     */
    public static class Client implements IClientReceiver {
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        public void connected() {
            connected.countDown();
        }

        public void disconnected() {
            disconnected.countDown();
        }

        public void receiveMessage(Message message) {
            received.add("other " + message);
        }

        public void receiveMessage(HelloMessage message) {
            received.add("hello " + message.text);
        }

        public void receiveMessage(EchoResponse response) {
            // Appends the context carried by the response, which must equal the one given to
            // sendRequest, e.g. "echo ping context=ctx-1".
            received.add(response.text + " context=" + response.getContext());
        }
    }

    /**
     * Binds port 0 to get a free port, then closes the socket so the server can bind that port.
     */
    private static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Test
    public void clientConnectsAndBothExchangeMessages() throws Exception {
        Location location = new Location("127.0.0.1", freePort());
        Server server = new Server(location);
        server.start();
        Client receiver = new Client();
        UIClient client = new UIClient("TEST", receiver, location);
        try {
            // Limits the client to ITestUIMessage; the connected latch is then expected to fall
            // within 10 s.
            client.connect(ITestUIMessage.class);
            assertTrue(receiver.connected.await(10, TimeUnit.SECONDS));
            assertTrue(client.isConnected());
            // The server must also have seen the session, not just the client.
            assertTrue(server.isSession());

            client.sendMessage(new HelloMessage("from client"));
            assertEquals("hello from client", server.received.poll(10, TimeUnit.SECONDS));

            // A broadcast goes to every connected client; here there is only one, so its queue
            // gets exactly this message.
            server.sendBroadcast(new HelloMessage("from server"));
            assertEquals("hello from server", receiver.received.poll(10, TimeUnit.SECONDS));

            // The context object rides with the request and comes back on the response, as the
            // expected string shows.
            client.sendRequest(new EchoRequest("ping"), "ctx-1");
            assertEquals("echo ping context=ctx-1", receiver.received.poll(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally shuts both ends down even when an assertion above fails.
            client.stop();
            server.stop();
        }
        // The disconnected callback must fire after stop, and the client must no longer count as
        // connected.
        assertTrue(receiver.disconnected.await(10, TimeUnit.SECONDS));
        assertFalse(client.isConnected());
    }
}
