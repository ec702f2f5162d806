package com.ixlatra.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.events.service.ConnectedEvent;
import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IServerReceiver;
import com.renrilin.messaging.ui.UIServer;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The desktop's bridge to the service connects to the service's UI port on this machine, asks for the status and
 * says goodbye when it stops. The service end is a UIServer on a free loopback port that answers the status.
 */
public class ServicesTest {

	public static class ServiceEnd extends UIServer implements IServerReceiver {
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

		ServiceEnd(Location location) {
			super(null, null, location);
		}

		public void receiveMessage(Message message) {
			received.add(message);
		}

		public void receiveMessage(StatusQueryMessage message) {
			received.add(message);
			sendMessage(message, new StatusResponseMessage(null, null, true, false, null, null, "en"));
		}
	}

	@Test
	public void theDesktopConnectsAndGetsTheStatus() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		ServiceEnd service = new ServiceEnd(new Location("127.0.0.1", port));
		service.start();
		final BlockingQueue<IEvent> events = new LinkedBlockingQueue<IEvent>();
		Services services = new Services("127.0.0.1", port);
		services.addListener(new IListener() {
			public void handleEvent(IEvent event) {
				events.add(event);
			}
		}, IEvent.class);
		try {
			services.connect();
			assertTrue(events.poll(10, TimeUnit.SECONDS) instanceof ConnectedEvent);
			assertTrue(services.isConnected());

			services.getApplicationStatus();
			StatusQueryMessage query = (StatusQueryMessage) service.received.poll(10, TimeUnit.SECONDS);
			assertEquals("CPD", query.getAppCode());
			assertEquals(System.getProperty("user.name"), query.getUserName());
			StatusResponseMessage status = (StatusResponseMessage) events.poll(10, TimeUnit.SECONDS);
			assertTrue(status.isChannelPartner());
		} finally {
			services.stop();
		}
		assertTrue(service.received.poll(10, TimeUnit.SECONDS) instanceof ExitingMessage);
		service.stop();
	}
}
