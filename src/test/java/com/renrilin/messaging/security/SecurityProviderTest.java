/*
 * Checks that two message providers with security on, talking over loopback, finish securing a
 * session before either side reports it ready, and that secret messages then pass both ways.
 * Before each test a full (non-DH-only) server provider opens a local session on a port that was
 * just free. Each test then starts a client provider in the mode it needs and opens a remote
 * session to that port. Each provider has its own Listener, which queues ready sessions and
 * received secrets and counts ended sessions. The shared check waits on those queues, and the last
 * test expects both ends to close without ever becoming ready.
 */
package com.renrilin.messaging.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sessions between two providers on loopback, secured before they are ready.
 */
public class SecurityProviderTest {

    /**
     * Message carrying one string, marked ISecureMessage; getRemoteId returns its
     * serialVersionUID, so both providers in this JVM give the type the same id.
     */
    public static class SecretMessage extends Message implements ISecureMessage {
        private static final long serialVersionUID = -2350196615226493915L;
        String secret;

        public SecretMessage() {
        }

        public SecretMessage(String secret) {
            this.secret = secret;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    /**
     * One per provider; sessionCreated registers the SecretMessage receiver on each new session
     * before that session can become ready, so a secret sent right after ready is not missed.
     */
    static class Listener implements ISessionListener {
        final BlockingQueue<Session> ready = new LinkedBlockingQueue<Session>();
        final BlockingQueue<String> secrets = new LinkedBlockingQueue<String>();
        /**
         * Counts down only once, so it records that at least one session on this provider ended.
         */
        final CountDownLatch ended = new CountDownLatch(1);

        public void sessionCreated(Session session) {
            session.setMessageReceiver(new IMessageReceiver() {
                public void receiveMessage(IMessage message) {
                    // The cast holds because this receiver is registered only for
                    // SecretMessage.class.
                    secrets.add(((SecretMessage) message).secret);
                }
            }, SecretMessage.class);
        }

        public void sessionReady(Session session) {
            ready.add(session);
        }

        public void sessionEnded(Session session) {
            ended.countDown();
        }
    }

    private MessageProvider server;
    private MessageProvider client;
    private Location location;
    private final Listener serverListener = new Listener();
    private final Listener clientListener = new Listener();

    /**
     * Builds and starts a provider with security on; dhOnly true limits its security provider to
     * DH, false gives the full one used by the server. Both names and two worker threads are fixed
     * for every test.
     */
    private static MessageProvider provider(boolean dhOnly) {
        MessageProviderOptions options = new MessageProviderOptions();
        options.name = dhOnly ? "DH" : "RSA";
        options.numWorkers = 2;
        options.securityEnabled = true;
        options.securityProviderDHOnly = dhOnly;
        MessageProvider provider = new MessageProvider(options);
        // Started here so that callers can open sessions on it straight away.
        provider.start();
        return provider;
    }

    @Before
    public void listen() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed so the server provider
        // can bind the same port.
        ServerSocket s = new ServerSocket(0);
        location = new Location("127.0.0.1", s.getLocalPort());
        s.close();
        server = provider(false);
        server.openLocalSession(serverListener, location);
    }

    @After
    public void stop() {
        // Null if a test failed before assigning its client.
        if (client != null) {
            client.stop();
        }
        server.stop();
    }

    private void assertSecuredAndCarriesSecrets() throws Exception {
        // Each poll waits up to 20 s; a null result means that side never reported ready and fails
        // the next assertion.
        Session clientSession = clientListener.ready.poll(20, TimeUnit.SECONDS);
        Session serverSession = serverListener.ready.poll(20, TimeUnit.SECONDS);
        assertNotNull(clientSession);
        assertNotNull(serverSession);
        // A cipher pair on both sessions shows the key exchange had finished by the time
        // sessionReady ran.
        assertTrue(clientSession.getSessionCipherPair() != null && serverSession.getSessionCipherPair() != null);
        clientSession.sendMessage(new SecretMessage("to server"));
        serverSession.sendMessage(new SecretMessage("to client"));
        // Each secret must reach the opposite provider's listener, so both directions are checked.
        assertEquals("to server", serverListener.secrets.poll(10, TimeUnit.SECONDS));
        assertEquals("to client", clientListener.secrets.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void rsaKeyExchangeCompletesAfterThePublicKeyIsRequested() throws Exception {
        client = provider(false);
        // The same RSA client without this session data is refused in the last test, so this entry
        // is what lets the exchange finish.
        Map<Object, Object> data = Collections.<Object, Object> singletonMap(SecurityProvider.SESSION_PUBLIC_KEY_REQUEST_ALLOWED, Boolean.TRUE);
        client.openRemoteSession(clientListener, location, data);
        assertSecuredAndCarriesSecrets();
    }

    @Test
    public void diffieHellmanClientIsServedByTheFullProvider() throws Exception {
        // A DH-only client against the full server provider still has to end up with cipher pairs
        // on both sides.
        client = provider(true);
        client.openRemoteSession(clientListener, location);
        assertSecuredAndCarriesSecrets();
    }

    @Test
    public void clientWithoutThePublicKeyMayNotAskForItAndCloses() throws Exception {
        client = provider(false);
        client.openRemoteSession(clientListener, location);
        // Without the request flag, both ends must report an ended session within 20 s.
        assertTrue(clientListener.ended.await(20, TimeUnit.SECONDS));
        assertTrue(serverListener.ended.await(20, TimeUnit.SECONDS));
        // Checked after both ends have ended, so an empty queue means neither side was ever
        // reported ready.
        assertTrue(clientListener.ready.isEmpty() && serverListener.ready.isEmpty());
    }
}
