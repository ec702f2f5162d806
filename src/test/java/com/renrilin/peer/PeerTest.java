/*
 * Runs real peers created by PeerFactory, each listening on its own free loopback port, and drives
 * them through their PeerGroups. The tests cover connecting and securing sessions, delivering
 * through an agent's MessageReceiverProxy, finding a peer through a hub, refusing a peer whose
 * guid does not match, and disconnecting when a peer closes. Every peer goes into the peers list
 * so @After closes it. All waits poll every 50 ms up to WAIT.
 */
package com.renrilin.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.event.Listener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.PeerMessage;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Peers on loopback, each on its own ephemeral port.
 */
public class PeerTest {

    /**
     * Upper bound in milliseconds for every wait and poll in this class.
     */
    private static final long WAIT = 15000L;

    private final List<Peer> peers = new ArrayList<Peer>();

    @After
    public void closePeers() {
        // Closes every peer a test created, including ones from a test that failed.
        for (Peer peer : peers) {
            peer.close();
        }
    }

    @Test
    public void peersConnectSecureTheSessionAndDeliverThroughTheReceiverProxy() throws Exception {
        Peer a = listeningPeer(1001);
        Receiver receiverA = new Receiver();
        a.addAgent(receiverA);
        Peer b = listeningPeer(1002);

        // Connecting with PeerLocation(1001, ...) tells b which guid to expect at a's address.
        RemotePeer toA = b.getPeerGroup().connectPeer(new PeerLocation(1001, a.getLocation()), a.getLocation(), null);
        waitUntilConnected(toA);
        // a sees b only after the incoming connection has identified itself as 1002.
        RemotePeer toB = waitUntilJoined(a, 1002);

        // the security provider's key exchange completed on both ends
        assertNotNull(toA.getSession().getSessionCipherPair());
        assertNotNull(toB.getSession().getSessionCipherPair());
        // a peer that connected in is reached again where it listens
        assertEquals(b.getLocation().getPort(), toB.getLocation().getPort());

        // Sending by guid returns true when b's group holds a connected peer with that guid.
        assertTrue(b.sendMessage(1001, new TextMessage("hello")));
        TextMessage received = receiverA.messages.poll(WAIT, TimeUnit.MILLISECONDS);
        assertNotNull(received);
        assertEquals("hello", received.text);
        // The received message is stamped with the sender's guid, 1002.
        assertEquals(1002, received.getRemoteGuid());
        // A connection that succeeds leaves the attempt count at 0.
        assertEquals(0, toA.getConnectAttempts());

        // a peer the group does not hold is not sent to
        assertFalse(b.sendMessage(4711, new TextMessage("nobody")));
    }

    @Test
    public void peerLocatorFindsAPeerThroughAConnectedPeer() throws Exception {
        Peer a = listeningPeer(1001);
        Peer hub = listeningPeer(1002);
        Peer c = listeningPeer(1003);
        // a and c connect only to the hub, so c can learn about a only through the hub.
        waitUntilConnected(a.getPeerGroup().connectPeer(hub.getLocation(), hub.getLocation(), null));
        waitUntilConnected(c.getPeerGroup().connectPeer(hub.getLocation(), hub.getLocation(), null));
        waitUntilJoined(hub, 1001);

        // each find waits the locator's 2 s for the answer, which a busy machine may not give in time
        PeerLocation found = null;
        long deadline = System.currentTimeMillis() + WAIT;
        // Calls find again after each PeerException until one succeeds, and rethrows once the
        // deadline has passed.
        while (found == null) {
            try {
                found = c.find(1001);
            } catch (PeerException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
            }
        }
        assertEquals(1001, found.getPeerId());
        // The answer carries a's listening port.
        assertEquals(a.getLocation().getPort(), found.getPort());
    }

    @Test
    public void peerAtTheLocationWithAnotherGuidIsNotJoined() throws Exception {
        Peer a = listeningPeer(1001);
        Peer b = listeningPeer(1002);
        // a listens as 1001, so a connection that expects 1999 at a's address must not join.
        RemotePeer wrong = b.getPeerGroup().connectPeer(new PeerLocation(1999, a.getLocation()), a.getLocation(), null);
        long deadline = System.currentTimeMillis() + WAIT;
        // A non-zero next retry time marks the end of the failed attempt.
        while (wrong.getNextRetryTime() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertFalse(wrong.isConnected());
        assertEquals(1, wrong.getConnectAttempts());
        // The retry is scheduled in the future rather than run at once.
        assertTrue(wrong.getNextRetryTime() > System.currentTimeMillis());
        try {
            // Sending to a peer that is not connected throws PeerUnavailableException instead of
            // returning false.
            wrong.sendMessage(new TextMessage("x"));
            fail("sent to a peer that is not connected");
        } catch (PeerUnavailableException expected) {
        }
    }

    @Test
    public void closingAPeerDisconnectsItsRemotePeers() throws Exception {
        Peer a = listeningPeer(1001);
        Peer b = listeningPeer(1002);
        Disconnects disconnects = new Disconnects();
        // Disconnects is registered for DisconnectedEvent on b.
        b.addListener(new Listener(disconnects), DisconnectedEvent.class);
        RemotePeer toA = b.getPeerGroup().connectPeer(a.getLocation(), a.getLocation(), null);
        waitUntilConnected(toA);
        // Kept to check that the event names the session that was open before the close.
        Session session = toA.getSession();

        // Taken out of the list so @After does not close it a second time.
        peers.remove(a);
        a.close();
        DisconnectedEvent event = disconnects.events.poll(WAIT, TimeUnit.MILLISECONDS);
        assertNotNull(event);
        assertEquals(toA, event.getTargetPeer());
        assertEquals(session, event.getSession());
        assertFalse(toA.isConnected());
        // A disconnect leaves a retry scheduled.
        assertTrue(toA.getNextRetryTime() > 0);
    }

    private Peer listeningPeer(long guid) throws Exception {
        Peer peer = PeerFactory.getInstance().create(guid);
        peers.add(peer);
        // Each peer listens under its own guid on a port that was free a moment before.
        peer.listen(new PeerLocation(guid, new Location("127.0.0.1", freePort())));
        return peer;
    }

    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    private static void waitUntilConnected(RemotePeer remotePeer) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT;
        while (!remotePeer.isConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Asserting after the loop makes a timeout fail with the remote peer's description.
        assertTrue("not connected: " + remotePeer, remotePeer.isConnected());
    }

    /**
     * Waits until the peer that connected in has joined the group of peer.
     */
    private static RemotePeer waitUntilJoined(Peer peer, long guid) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT;
        RemotePeer remotePeer;
        // getPeer returns null until the incoming peer has been added to the group, so both null
        // and not-yet-connected keep the loop waiting.
        while (((remotePeer = peer.getPeerGroup().getPeer(guid)) == null || !remotePeer.isConnected())
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("not joined: " + guid, remotePeer != null && remotePeer.isConnected());
        return remotePeer;
    }

    /**
     * Marked ISecureMessage; the public no-argument constructor is kept beside the package-private
     * one that sets the text, and getRemoteId returns the serialVersionUID.
     */
    public static class TextMessage extends PeerMessage implements ISecureMessage {

        private static final long serialVersionUID = 3399468202183716504L;

        String text;

        public TextMessage() {
        }

        TextMessage(String text) {
            this.text = text;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    /**
     * On every session it starts, this agent registers a MessageReceiverProxy wrapping itself for
     * TextMessage; that route is how messages reach receiveMessage(TextMessage) and the queue.
     */
    public static class Receiver implements IPeerAgent {

        final BlockingQueue<TextMessage> messages = new LinkedBlockingQueue<TextMessage>();

        public void startUp(Session session) {
            session.setMessageReceiver(new MessageReceiverProxy(this), TextMessage.class);
        }

        public void tearDown(Session session) {
        }

        public void receiveMessage(TextMessage message) {
            messages.add(message);
        }
    }

    /**
     * handleEvent queues each DisconnectedEvent handed to it, so the test can wait for one.
     */
    public static class Disconnects {

        final BlockingQueue<DisconnectedEvent> events = new LinkedBlockingQueue<DisconnectedEvent>();

        public void handleEvent(DisconnectedEvent event) {
            events.add(event);
        }
    }
}
