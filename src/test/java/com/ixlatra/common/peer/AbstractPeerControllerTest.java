/*
 * Starts real peer controllers on loopback, each on a free port, and drives connection, version
 * exchange, messaging and disconnection between them. Controller is a minimal
 * AbstractPeerController: it routes keep-alive, version and text messages to itself, and only the
 * side with the smaller guid opens the version exchange while the other answers when it receives
 * it. App and Backup supply only what the controller asks of the app, and Backup queues every
 * per-session disconnect so a test can block until it happens. Every controller started is stopped
 * after each test, so ports and threads do not leak into the next one.
 */
package com.ixlatra.common.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.IComputer.DisconnectedCode;
import com.ixlatra.common.peer.message.VersionMessage;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.IBackupManager;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.message.KeepAliveMessage;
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
 * Two computers' peer controllers on loopback, each on its own ephemeral port.
 */
public class AbstractPeerControllerTest {

    /**
     * Fifteen seconds, used both as the connect timeout and as the deadline of every polling loop
     * here.
     */
    private static final long WAIT = 15000L;

    /**
     * Every controller startedController made, so stopControllers can stop it even when an
     * assertion fails midway.
     */
    private final List<Controller> controllers = new ArrayList<Controller>();

    @After
    public void stopControllers() {
        for (Controller controller : controllers) {
            controller.stop();
        }
    }

    @Test
    public void controllersConnectByGuidExchangeVersionsAndDeliver() throws Exception {
        Controller a = startedController(2001);
        Controller b = startedController(2002);

        // Only b learns a's computer and location, so b opens the connection and a must accept it.
        b.peer.getPeerGroup().addPeer(a.app.getMyComputer());
        assertTrue(b.connect(2001, WAIT));
        RemotePeer toA = b.getRemotePeer(2001);
        // A connected session already carries its cipher pair.
        assertNotNull(toA.getSession().getSessionCipherPair());
        long deadline = System.currentTimeMillis() + WAIT;
        // The accepting side registers the peer on its own, so a is polled until it reports 2002
        // connected or WAIT runs out.
        while (!a.isConnected(2002) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(a.isConnected(2002));
        assertEquals(DisconnectedCode.CONNECTED, a.getDisconnectedCode(2002));
        assertTrue(b.getConnectedTimeInMillis(2001) > 0);

        // The message reaches a through the proxy registered in startUp and lands in received; the
        // copy a gets reports the sender's guid, 2002.
        assertTrue(b.sendMessage(toA, new TextMessage("hello")));
        TextMessage received = a.received.poll(WAIT, TimeUnit.MILLISECONDS);
        assertEquals("hello", received.text);
        assertEquals(2002, received.getRemoteGuid());

        // the computer that goes away is disconnected from the backup as well
        Session session = a.getRemotePeer(2002).getSession();
        // Removed from the list first so the @After loop does not stop b a second time.
        controllers.remove(b);
        b.stop();
        // Stopping b ends the session on a's side, which must call the backup's disconnect with
        // b's guid and the very session that was open.
        Disconnect disconnect = ((Backup) a.app.getBackup()).disconnects.poll(WAIT, TimeUnit.MILLISECONDS);
        assertEquals(2002, disconnect.guid);
        assertEquals(session, disconnect.session);
        assertFalse(a.isConnected(2002));
        // After the disconnect the code falls back to NONE.
        assertEquals(DisconnectedCode.NONE, a.getDisconnectedCode(2002));
    }

    @Test
    public void computerThatDoesNotAnswerIsUnreachable() throws Exception {
        Controller a = startedController(2001);
        // Guid 2999 gets a port that was just freed, so nothing listens there and every attempt to
        // reach it fails.
        a.peer.getPeerGroup().addPeer(new Computer(2999, new Location("127.0.0.1", freePort())));

        // A one-second connect to the closed port returns false.
        assertFalse(a.connect(2999, 1000));
        // the connector's attempt may end after the wait
        long deadline = System.currentTimeMillis() + WAIT;
        // A retry time other than 0 shows that the failed attempt has been recorded.
        while (a.getNextRetryTime(2999) == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(DisconnectedCode.UNREACHABLE, a.getDisconnectedCode(2999));
        // The unreachable peer is scheduled for a later retry, and sending to it returns false.
        assertTrue(a.getNextRetryTime(2999) > System.currentTimeMillis());
        assertFalse(a.sendMessage(a.getRemotePeer(2999), new TextMessage("x")));
        // A guid the controller has never seen reports NONE rather than failing.
        assertEquals(DisconnectedCode.NONE, a.getDisconnectedCode(4711));
    }

    /**
     * Each controller gets its own free port and is listed for cleanup before it starts, so even a
     * failing start is stopped afterwards.
     */
    private Controller startedController(long guid) throws Exception {
        Controller controller = new Controller(new App(guid, freePort()));
        controllers.add(controller);
        controller.start();
        return controller;
    }

    /**
     * Binding port 0 lets the system pick a free port; it is closed again so a controller can bind
     * it.
     */
    private static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * Opens the connection with the version exchange, from the computer with the smaller guid,
     * and marks the session valid as the service's controller does.
     */
    public static class Controller extends AbstractPeerController {

        /**
         * Text messages this controller received, in arrival order; tests poll it with a timeout.
         */
        final BlockingQueue<TextMessage> received = new LinkedBlockingQueue<TextMessage>();

        Controller(IBackupApp app) {
            super(app);
        }

        @Override
        public void startUp(Session session) {
            // One proxy serves all three message types, handing each arriving message to the
            // matching receiveMessage of this controller.
            MessageReceiverProxy proxy = new MessageReceiverProxy(this);
            session.setMessageReceiver(proxy, KeepAliveMessage.class);
            session.setMessageReceiver(proxy, VersionMessage.class);
            session.setMessageReceiver(proxy, TextMessage.class);
        }

        @Override
        protected void onJoined(RemotePeer remotePeer) {
            // Exactly one side opens the exchange: with guids 2001 and 2002 only 2001 sends on
            // join, and 2002 answers from receiveMessage; equal guids would make neither side
            // send.
            if (app.getMyGuid() < remotePeer.getGuid()) {
                sendMessage(remotePeer, new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
            }
        }

        @Override
        public void receiveMessage(KeepAliveMessage message) {
        }

        @Override
        public void receiveMessage(VersionMessage message) {
            // The session is valid when the peer's version is at least this build's minimum; the
            // flag and the version are both stored on the session.
            message.getSession().put(SessionKeys.VALID, message.getVersion() >= CPVersion.getMinimumVersion());
            message.getSession().put(SessionKeys.VERSION, message.getVersion());
            // Only the larger guid replies, so each side learns the other's version once and the
            // exchange does not bounce back and forth: 2001 already sent on join and never
            // replies.
            if (app.getMyGuid() > message.getRemoteGuid()) {
                sendMessage(message.getRemotePeer(), new VersionMessage(CPVersion.getVersion(), CPVersion.getMinimumVersion()));
            }
        }

        public void receiveMessage(TextMessage message) {
            received.add(message);
        }
    }

    /**
     * Answers only what the controller asks of the app; getComputer returns null for every guid
     * and backup listening is always on.
     */
    static class App implements IBackupApp {

        private final Computer me;

        /**
         * The test casts getBackup() back to Backup to read its disconnects.
         */
        private final Backup backup = new Backup();

        App(long guid, int port) {
            me = new Computer(guid, new Location("127.0.0.1", port));
        }

        public long getMyGuid() {
            return me.getGuid();
        }

        public Computer getMyComputer() {
            return me;
        }

        public Computer getComputer(long guid) {
            return null;
        }

        public boolean isListenForBackup() {
            return true;
        }

        public IBackupManager getBackup() {
            return backup;
        }

        public String getAppCode() {
            return "TEST";
        }
    }

    static class Disconnect {
        final long guid;
        final ISession session;

        Disconnect(long guid, ISession session) {
            this.guid = guid;
            this.session = session;
        }
    }

    static class Backup implements IBackupManager {

        /**
         * Each disconnect(guid, session) call queues one record, so a test can block on poll until
         * the disconnect has happened.
         */
        final BlockingQueue<Disconnect> disconnects = new LinkedBlockingQueue<Disconnect>();

        public boolean disconnect(long guid, ISession session) {
            disconnects.add(new Disconnect(guid, session));
            return true;
        }

        public boolean disconnect(boolean target, long sourceGuid, long targetGuid) {
            return false;
        }

        public Object getBackupEntity(boolean target, long sourceGuid, long targetGuid) {
            return null;
        }

        public Object getBackupServer(long sourceGuid, long targetGuid) {
            return null;
        }

        public void start() {
        }

        public void stop() {
        }

        public void enableBackup(boolean enable, BackupNotReadyCode notReadyCode) {
        }

        public BackupCiphers getBackupCiphers() {
            return null;
        }

        @Override
        public void log() {
        }
    }

    public static class TextMessage extends PeerMessage {

        private static final long serialVersionUID = -1484227810395545153L;

        String text;

        /**
         * Leaves text null; the other constructor sets it.
         */
        public TextMessage() {
        }

        TextMessage(String text) {
            this.text = text;
        }

        /**
         * The same fixed value for every instance of this class.
         */
        public long getRemoteId() {
            return serialVersionUID;
        }
    }
}
