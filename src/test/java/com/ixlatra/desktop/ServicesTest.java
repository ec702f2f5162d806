/*
 * Tests Services, the desktop's connection to the service's UI port, in two setups. The first uses
 * ServiceEnd, a UIServer on a free loopback port that queues each message it gets and answers a
 * status query with a fixed reply. Against it the test checks the connect event, the query's
 * fields, the reply event and the ExitingMessage that stopping sends. The second runs against a
 * StartedService and captures the log records of Services. It checks that the replies to an idle
 * command and an alerts request produce no warning mentioning unhandled.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.service.StartedService;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's bridge to the service connects to the service's UI port on this machine, asks for the status and
 * says goodbye when it stops. The service end is a UIServer on a free loopback port that answers the status. Against
 * the started service, every message the service sends it is taken (none logged as unhandled).
 */
public class ServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static class ServiceEnd extends UIServer implements IServerReceiver {
		/**
		 * Every message received through either receiveMessage lands here in arrival order, for
		 * the test to poll with a timeout.
		 */
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		ServiceEnd(Location location) {
			super(null, null, location);
		}

		public void receiveMessage(Message message) {
			received.add(message);
		}

		public void receiveMessage(StatusQueryMessage message) {
			received.add(message);
			// A fixed reply sent back for this query; the test expects it to arrive on the desktop
			// side as an event whose isChannelPartner is true.
			sendMessage(message, new StatusResponseMessage(null, null, true, false, null, null, "en"));
		}
	}

	@Test
	public void theDesktopConnectsAndGetsTheStatus() throws Exception {
		// Port 0 makes the system pick a free port; closing the socket releases it for ServiceEnd
		// to bind.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		ServiceEnd service = new ServiceEnd(new Location("127.0.0.1", port));
		service.start();
		final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();
		Services services = new Services("127.0.0.1", port);
		// The listener takes every IEvent, so the connect event and the status reply arrive on the
		// same queue in order.
		services.addListener(new IListener() {
			public void handleEvent(IEvent event) {
				events.add(event);
			}
		}, IEvent.class);
		try {
			services.connect();
			// poll returns null after 10 s, which fails the instanceof check, so a missing
			// ConnectedEvent fails the test rather than hanging it.
			assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof ConnectedEvent);
			assertTrue(services.isConnected());

			services.getApplicationStatus();
			// The query is the first message the service end gets after connecting, and it carries
			// the desktop's app code and the OS user name.
			StatusQueryMessage query = (StatusQueryMessage) service.received.poll(10, TimeUnit.SECONDS);
			assertEquals("CPD", query.getAppCode());
			assertEquals(System.getProperty("user.name"), query.getUserName());
			StatusResponseMessage status = (StatusResponseMessage) events.poll(10, TimeUnit.SECONDS);
			assertTrue(status.isChannelPartner());
		} finally {
			// Stopped in finally so the connection ends even when an assertion above fails.
			services.stop();
		}
		// Stopping the desktop's side sends the goodbye, which must be the next message after the
		// status query.
		assertTrue(service.received.poll(10, TimeUnit.SECONDS) instanceof ExitingMessage);
		service.stop();
	}

	@Test
	public void theAnswerOfACommandWithoutReceiverAndTheAlertCountAreTaken() throws Exception {
		final List<String> warnings = new ArrayList<String>();
		// Collects every record logged through the Services logger, so the test can look for
		// messages that were not handled.
		final Handler handler = new Handler() {
			public void publish(LogRecord record) {
				warnings.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		final Logger log = Logger.getLogger(Services.class.getName());
		final StartedService started = new StartedService(tmp.getRoot());
		final Services services = new Services("127.0.0.1", started.uiPort);
		final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();
		// Only ping responses reach this queue; the ping is sent last, and its response is taken
		// as the point by which the earlier replies have arrived.
		services.addListener(events::add, PingResponseMessage.class);
		log.addHandler(handler);
		try {
			services.connect();
			services.sendCommand("auto.idle"); // as the window sends when it goes to the background
			services.getAlerts(); // the list and the count
			services.ping("last");
			assertTrue(events.poll(30, TimeUnit.SECONDS) instanceof PingResponseMessage);
			// The collected warnings serve as the failure message, so a failure shows what was
			// logged.
			assertTrue(warnings.toString(), warnings.stream().noneMatch(w -> w.contains("unhandled")));
		} finally {
			// Logger.getLogger returns the same logger for this name throughout the JVM, so the
			// handler is removed before later tests log through it.
			log.removeHandler(handler);
			services.stop();
			started.stop();
		}
	}
}
