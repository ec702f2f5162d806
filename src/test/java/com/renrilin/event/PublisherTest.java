/*
 * Checks how Publisher and QueuePublisher deliver events to a Listener that wraps a plain target
 * object. The target has two handleEvent overloads: StartedEvents reach the StartedEvent one and
 * other events reach the IEvent one. Calls go into a synchronized list, and the delivering thread
 * goes into a volatile field, so the test thread can read both after delivery on another thread.
 */
package com.renrilin.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PublisherTest {

    public static class StartedEvent extends Event {
        private static final long serialVersionUID = 1L;

        public StartedEvent(Object source) {
            super(source);
        }
    }

    private static class Handlers {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile because it is written on the publisher's thread and read on the test thread.
         */
        volatile Thread thread;

        public void handleEvent(IEvent event) {
            calls.add("any:" + event.getName());
        }

        public void handleEvent(StartedEvent event) {
            thread = Thread.currentThread();
            calls.add("started:" + event.getSource());
        }
    }

    @Test
    public void listenerCallsTheMostSpecificHandlerOfItsTarget() {
        Publisher publisher = new Publisher();
        Handlers target = new Handlers();
        // Registered for Event.class, so both the StartedEvent subclass and a plain Event reach
        // the target.
        publisher.addListener(new Listener(target), Event.class);

        // The StartedEvent is built from its class with "src" as the source, as the expected
        // "started:src" shows.
        publisher.send(StartedEvent.class, "src");
        publisher.send(new Event("other"));

        assertEquals(List.of("started:src", "any:Event"), target.calls);
    }

    @Test
    public void queuePublisherDeliversInOrderOnItsThreadAndDropsWhileClosed() {
        QueuePublisher publisher = new QueuePublisher("test");
        Handlers target = new Handlers();
        publisher.addListener(new Listener(target), StartedEvent.class);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < 50; i++) {
            publisher.send(new StartedEvent(i));
            expected.add("started:" + i);
        }
        // closeAndWait returns only after all 50 queued events have been delivered in send order,
        // so the list can be compared with no polling.
        publisher.closeAndWait();
        assertEquals(expected, target.calls);
        assertNotSame(Thread.currentThread(), target.thread);

        // A send while closed is dropped, since "closed" never appears in the expected list.
        // sendSynch still delivers, on the caller's own thread.
        publisher.send(new StartedEvent("closed"));
        publisher.sendSynch(new StartedEvent("synch"));
        assertSame(Thread.currentThread(), target.thread);
        // restart re-enables queued delivery on the publisher's thread.
        publisher.restart();
        publisher.send(new StartedEvent("again"));
        publisher.closeAndWait();
        expected.add("started:synch");
        expected.add("started:again");
        assertEquals(expected, target.calls);
    }
}
