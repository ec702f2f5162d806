/*
 * Runs a MessageDistributionEngine, created and started before each test and stopped after it, and
 * feeds messages through an MdeMessageQueue bound to a Session. The first test shows that a class
 * marked with the BACKUP message group is handled in the BACKUP work group and any other message
 * in Default, still in send order. It reads those counts from the internal report. The second
 * keeps the handler blocked so queued bytes build up. It checks that the back-pressure listener
 * reports on and then off, and how each BackPressureOptions value behaves while pressure is on.
 */
package com.renrilin.messaging.mde;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.EmptyMessage;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

public class MessageDistributionEngineTest {

	/**
	 * The annotation sends this class to the BACKUP work group; OtherMessage has none and goes to
	 * Default.
	 */
	@MessageGroup(MessageGroupType.BACKUP)
	public static class BackupWorkMessage extends EmptyMessage {
		private static final long serialVersionUID = 1L;

		@Override
		public long getRemoteId() {
			return 1;
		}
	}

	public static class OtherMessage extends EmptyMessage {
		private static final long serialVersionUID = 1L;

		@Override
		public long getRemoteId() {
			return 1;
		}
	}

	private MessageDistributionEngine mde;

	@Before
	public void startEngine() {
		mde = new MessageDistributionEngine("Test", 2, 50, 100, MessageHandlingTelemeter.noOpTelemeter());
		mde.start();
	}

	@After
	public void stopEngine() throws Exception {
		// Waits up to five seconds for the engine to stop, so threads do not carry over into the
		// next test.
		mde.stop(5, TimeUnit.SECONDS);
	}

	@Test
	public void routesEachMessageToTheWorkGroupOfItsMessageGroupInOrder() throws Exception {
		Session session = new Session(1, null);
		BlockingQueue<IMessage> received = new LinkedBlockingQueue<>();
		// Registered for IMessage, so every message class reaches this queue.
		session.setMessageReceiver(received::add, IMessage.class);
		// The last argument is the back-pressure listener; none here, and the second test passes
		// one.
		MdeMessageQueue queue = mde.createMessageQueue("1s", session, null);
		queue.start();

		IMessage backup = new BackupWorkMessage();
		IMessage other = new OtherMessage();
		// The second MessageInfo argument is the length counted against the queue; the discard
		// exception below reports it back as 60.
		queue.addMessage(new MessageInfo(backup, 10), BackPressureOptions.WAIT);
		queue.addMessage(new MessageInfo(other, 10), BackPressureOptions.WAIT);

		// Identity checks: the same instances arrive, in the order they were added.
		assertTrue(received.poll(5, TimeUnit.SECONDS) == backup);
		assertTrue(received.poll(5, TimeUnit.SECONDS) == other);
		// Delivery attaches the session to the message.
		assertTrue(backup.getSession() == session);
		// a handler hands the message on before its work is counted done: the report is read again until it is
		String report = mde.getInternalReport().get(5, TimeUnit.SECONDS);
		// Re-reads up to 50 times at 100 ms, about five seconds, until nothing shows as in
		// process.
		for (int i = 0; i < 50 && report.contains("In Process: 1"); i++) {
			Thread.sleep(100);
			report = mde.getInternalReport().get(5, TimeUnit.SECONDS);
		}
		assertTrue(report, report.contains("-----BACKUP-----\n  Work Queued: 0\n  Total Work In Process: 0\n  Total Work Processed: 1"));
		// the startup work and the other message
		assertTrue(report, report.contains("-----Default-----\n  Work Queued: 0\n  Total Work In Process: 0\n  Total Work Processed: 2"));
	}

	@Test
	public void appliesBackPressureAboveTheHighWaterMarkAndReleasesItBelowTheLow() throws Exception {
		Session session = new Session(2, null);
		CountDownLatch handling = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		BlockingQueue<IMessage> received = new LinkedBlockingQueue<>();
		session.setMessageReceiver(message -> {
			handling.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			received.add(message);
		}, IMessage.class);
		List<Boolean> pressure = new CopyOnWriteArrayList<>();
		MdeMessageQueue queue = mde.createMessageQueue("2s", session, pressure::add);
		queue.start();
		// Drops anything reported while starting, so the list holds only changes caused by the
		// adds below.
		pressure.clear();

		queue.addMessage(new MessageInfo(new OtherMessage(), 60), BackPressureOptions.WAIT);
		// Once the handler holds the first message it blocks on release, so the next messages stay
		// queued.
		assertTrue(handling.await(5, TimeUnit.SECONDS));
		// the first message is being handled; two more wait in the queue: 120 bytes
		assertTrue(queue.addMessage(new MessageInfo(new OtherMessage(), 60), BackPressureOptions.WAIT));
		assertTrue(queue.addMessage(new MessageInfo(new OtherMessage(), 60), BackPressureOptions.WAIT));
		// Trace: the second add leaves 60 bytes queued and reports nothing; the third makes 120
		// and reports pressure on once.
		assertEquals(List.of(true), pressure);

		// With pressure on, a silent discard returns false and the message is dropped.
		assertFalse(queue.addMessage(new MessageInfo(new OtherMessage(), 60), BackPressureOptions.DISCARD_SILENTLY));
		try {
			queue.addMessage(new MessageInfo(new OtherMessage(), 60), BackPressureOptions.DISCARD_WITH_EXCEPTION);
			fail("discarded");
		} catch (MessageDiscardedException expected) {
			assertEquals(60, expected.getLength());
		}

		// Releases the handler: the first message and the two queued ones are delivered, while the
		// two refused ones never arrive.
		release.countDown();
		for (int i = 0; i < 3; i++) {
			assertTrue(received.poll(5, TimeUnit.SECONDS) != null);
		}
		// Draining the queue reports pressure off exactly once.
		assertEquals(List.of(true, false), pressure);
		// Pressure is off now, so even a discarding add is accepted.
		assertTrue(queue.addMessage(new MessageInfo(new OtherMessage(), 60), BackPressureOptions.DISCARD_SILENTLY));
	}
}
