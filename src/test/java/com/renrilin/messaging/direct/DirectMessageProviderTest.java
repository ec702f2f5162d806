/*
 * Connects two sessions inside one JVM through DirectMessageProvider. The Listener callbacks
 * record each session as it is created and release a latch when it is ready. The test waits for
 * both ends to be ready, installs a receiver on the local session and sends three messages from
 * the remote one. It then checks that they arrive in order and that closing the remote session
 * closes the local one too.
 */
package com.renrilin.messaging.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DirectMessageProviderTest {

    public static class NumberMessage extends Message {
        private static final long serialVersionUID = 1L;
        final int number;

        public NumberMessage(int number) {
            this.number = number;
        }

        public long getRemoteId() {
            return serialVersionUID;
        }
    }

    static class Listener implements ISessionListener {
        /**
         * Set from a provider callback and read by the test thread, so volatile makes the write
         * visible.
         */
        volatile Session session;
        final CountDownLatch ready = new CountDownLatch(1);

        public void sessionCreated(Session session) {
            this.session = session;
        }

        public void sessionReady(Session session) {
            ready.countDown();
        }

        public void sessionEnded(Session session) {
        }
    }

    @Test
    public void deliversInOrderToTheOtherSessionAndClosesBoth() throws Exception {
        DirectMessageProvider provider = new DirectMessageProvider();
        Listener local = new Listener();
        Listener remote = new Listener();
        provider.openLocalSession(local);
        Session returned = (Session) provider.openRemoteSession(remote);
        // && awaits the remote latch only if the local one opened in time.
        assertTrue(local.ready.await(5, TimeUnit.SECONDS) && remote.ready.await(5, TimeUnit.SECONDS));
        // Identity check: openRemoteSession returns the same object later passed to
        // sessionCreated.
        assertTrue(returned == remote.session);

        // The receiver may run on a different thread from the test, so the list must allow
        // concurrent access.
        final List<Integer> received = new CopyOnWriteArrayList<Integer>();
        // One count per message; the await below returns only after all three are handled.
        final CountDownLatch all = new CountDownLatch(3);
        local.session.setMessageReceiver(new IMessageReceiver() {
            public void receiveMessage(IMessage message) {
                received.add(((NumberMessage) message).number);
                all.countDown();
            }
        }, NumberMessage.class);

        for (int i = 1; i <= 3; i++) {
            remote.session.sendMessage(new NumberMessage(i));
        }
        assertTrue(all.await(5, TimeUnit.SECONDS));
        assertEquals("[1, 2, 3]", received.toString());

        // Only the remote end is closed; the local one must close as a result.
        remote.session.close();
        assertTrue(remote.session.isClosed());
        assertTrue(local.session.isClosed());
    }
}
