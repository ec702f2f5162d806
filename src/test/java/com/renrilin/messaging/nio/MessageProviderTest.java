/*
 * Connects two MessageProviders over loopback TCP before each test and stops them after it. The
 * server's openLocalSession listens at a Location, and the client's openRemoteSession connects to
 * it. Each Listener, when a session is created, sends text, question and answer messages to its
 * own Receiver through a MessageReceiverProxy and sends BoomMessage to a receiver that throws.
 * Ready sessions are handed to the test through a queue. The tests cover delivery order, a request
 * with its response and context, listening again after closeLocal, a failing handler closing both
 * ends, and the send rate limit.
 */
package com.renrilin.messaging.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two providers on loopback: one listens, the other connects.
 */
public class MessageProviderTest {

    public static class TextMessage extends Message {
        /**
         * The same constant doubles as the remote id.
         */
        private static final long serialVersionUID = -5493001785932213551L;
        String text;

        public TextMessage() {
        }

        public TextMessage(String text) {
            this.text = text;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    public static class QuestionMessage extends RequestMessage {
        private static final long serialVersionUID = 7138270964432618829L;
        String question;

        public QuestionMessage() {
        }

        public QuestionMessage(String question) {
            this.question = question;
        }

        /**
         * Copies the field from another QuestionMessage; any other type fails the cast.
         */
        public void fromObject(Object obj) {
            question = ((QuestionMessage) obj).question;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    public static class AnswerMessage extends ResponseMessage {
        private static final long serialVersionUID = -1270531744873560614L;
        String answer;

        public AnswerMessage() {
        }

        public AnswerMessage(String answer) {
            this.answer = answer;
        }

        public void fromObject(Object obj) {
            answer = ((AnswerMessage) obj).answer;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    /** Receives through a MessageReceiverProxy, so its methods are found by the message class. */
    public static class Receiver {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        /**
         * Text and answer messages are queued for the test; a question is answered instead.
         */
        public void receiveMessage(TextMessage message) {
            received.add(message);
        }

        public void receiveMessage(QuestionMessage message) throws Exception {
            // The reply goes back over the same session and is tied to this request.
            message.reply(new AnswerMessage("answer to " + message.question));
        }

        public void receiveMessage(AnswerMessage message) {
            received.add(message);
        }
    }

    /** Its handler throws, unlike a receive method behind a MessageReceiverProxy, whose exceptions are logged. */
    public static class BoomMessage extends Message {
        private static final long serialVersionUID = 4461287390265411067L;

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    static class Listener implements ISessionListener {
        /**
         * Each end has its own Receiver, so a test reads the queue of the side that should
         * receive.
         */
        final Receiver receiver = new Receiver();
        /**
         * A queue, so connect() can block in poll until the session is ready.
         */
        final BlockingQueue<Session> ready = new LinkedBlockingQueue<Session>();
        final CountDownLatch ended = new CountDownLatch(1);

        public void sessionCreated(Session session) {
            MessageReceiverProxy proxy = new MessageReceiverProxy(receiver);
            // One proxy serves three types and picks the receiveMessage overload by the message's
            // class.
            session.setMessageReceiver(proxy, TextMessage.class);
            session.setMessageReceiver(proxy, QuestionMessage.class);
            session.setMessageReceiver(proxy, AnswerMessage.class);
            session.setMessageReceiver(new IMessageReceiver() {
                public void receiveMessage(IMessage message) {
                    throw new IllegalStateException("boom");
                }
            }, BoomMessage.class);
        }

        public void sessionReady(Session session) {
            ready.add(session);
        }

        public void sessionEnded(Session session) {
            ended.countDown();
        }
    }

    private Location location;
    private MessageProvider server;
    private MessageProvider client;
    private Listener serverListener;
    private Listener clientListener;
    private Session serverSession;
    private Session clientSession;

    @Before
    public void connect() throws Exception {
        // Binding port 0 gives a free port; the socket is closed so the server can listen on it.
        ServerSocket s = new ServerSocket(0);
        location = new Location("127.0.0.1", s.getLocalPort());
        s.close();
        server = new MessageProvider();
        client = new MessageProvider();
        // Both providers are started before any session is opened.
        server.start();
        client.start();
        serverListener = new Listener();
        clientListener = new Listener();
        server.openLocalSession(serverListener, location);
        client.openRemoteSession(clientListener, location);
        // poll returns null if no session is ready within 10 s.
        clientSession = clientListener.ready.poll(10, TimeUnit.SECONDS);
        serverSession = serverListener.ready.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void stop() {
        // The client is stopped first, then the server that accepted it.
        client.stop();
        server.stop();
    }

    @Test
    public void messagesReachTheOtherReceiverInOrder() throws Exception {
        // The listening side is the local one.
        assertTrue(serverSession.isLocal() && !clientSession.isLocal());
        for (int i = 0; i < 50; i++) {
            clientSession.sendMessage(new TextMessage("m" + i));
        }
        for (int i = 0; i < 50; i++) {
            // Reading one message at a time checks the order and that each carries the server's
            // session.
            TextMessage m = (TextMessage) serverListener.receiver.received.poll(10, TimeUnit.SECONDS);
            assertEquals("m" + i, m.text);
            assertSame(serverSession, m.getSession());
        }
    }

    @Test
    public void requestGetsItsResponseWithItsContext() throws Exception {
        QuestionMessage question = new QuestionMessage("life");
        // The context is kept on the client until the answer comes back.
        clientSession.sendRequest(question, "my context");
        AnswerMessage answer = (AnswerMessage) clientListener.receiver.received.poll(10, TimeUnit.SECONDS);
        assertEquals("answer to life", answer.answer);
        assertEquals("my context", answer.getContext());
        assertSame(question, answer.getRequest());
        // Once the response is delivered, the context is no longer stored under the request id.
        assertNull(clientSession.getMessageContext(question.getRequestId()));
    }

    @Test
    public void closingTheLocationKeepsItsSessionsAndItCanBeListenedOnAgain() throws Exception {
        // Closing the location stops listening there, while the session already open still carries
        // messages.
        server.closeLocal(location);
        clientSession.sendMessage(new TextMessage("still open"));
        assertEquals("still open", ((TextMessage) serverListener.receiver.received.poll(10, TimeUnit.SECONDS)).text);

        // The same location is listened on again; a fresh client connection gives the server
        // listener another ready session.
        server.openLocalSession(serverListener, location);
        client.openRemoteSession(new Listener(), location);
        assertNotNull(serverListener.ready.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void failingHandlerClosesTheSessionAndBothEndsHearOfIt() throws Exception {
        // The server's throwing receiver must end the session at both ends.
        clientSession.sendMessage(new BoomMessage());
        assertTrue(serverListener.ended.await(10, TimeUnit.SECONDS));
        assertTrue(clientListener.ended.await(10, TimeUnit.SECONDS));
        assertTrue(serverSession.isClosed() && clientSession.isClosed());
    }

    @Test
    public void sendRateLimitSlowsTheSendsToTheRateSet() throws Exception {
        char[] text = new char[8000];
        java.util.Arrays.fill(text, 'x');
        // Set on the client provider, so its sessions' sends are throttled.
        client.setSendRateLimit(40000);
        // Timing runs from before the first send until the last message arrives, so it covers any
        // waiting the limit causes.
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) {
            clientSession.sendMessage(new TextMessage(new String(text)));
        }
        for (int i = 0; i < 10; i++) {
            assertNotNull(serverListener.receiver.received.poll(10, TimeUnit.SECONDS));
        }
        long millis = (System.nanoTime() - start) / 1000000L;
        // 10 sends of over 8000 bytes at 40000 bytes/s: the nine after the first wait over 1.8 s in all
        assertTrue("took " + millis + " ms", millis >= 1800);
    }
}
