/*
 * Runs two SabreNetworkLayer endpoints on loopback over TLS, both using the key and certificate
 * from the peer.p12 resource. The acceptor listens on a free port and the initiator connects to
 * the address it reports. Each side's Listener reacts only when a session is ready, and futures
 * carry those sessions to the test. The test sends a StringMessage subclass and a wrapped protobuf
 * message. It checks that they arrive in order on the accepting session, that each side knows its
 * role, that the channel negotiated TLSv1.2 and that the acceptor's session manager lists only
 * this session. Both layers are stopped after the test.
 */
package com.renrilin.messaging.network.sabre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.StringMessage;
import com.renrilin.messaging.network.ISabreNetworkConfig;
import com.renrilin.messaging.network.sabre.handler.BasePipelineInitializer;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.pki.keystore.PrivateKeyAndCert;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;

import io.netty.handler.ssl.SslHandler;

public class SabreNetworkLayerTest {

	/**
	 * MessageDecoderTest reuses this class to build frames.
	 */
	public static class NoteMessage extends StringMessage {
		private static final long serialVersionUID = 1L;

		public NoteMessage() {
		}

		/**
		 * The value is handed to StringMessage, and getValue on the receiving side returns it.
		 */
		public NoteMessage(String value) {
			super(value);
		}

		@Override
		public long getRemoteId() {
			return 4242;
		}
	}

	private SabreNetworkLayer acceptor;
	private SabreNetworkLayer initiator;

	@After
	public void stop() throws Exception {
		// The fields are set only once a test has built them, so each is stopped only if present.
		if (initiator != null) {
			initiator.stop();
		}
		if (acceptor != null) {
			acceptor.stop();
		}
	}

	@Test
	public void carriesMessagesBetweenTwoEndpointsOverTls() throws Exception {
		BlockingQueue<IMessage> received = new LinkedBlockingQueue<>();
		CompletableFuture<Session> acceptedSession = new CompletableFuture<>();
		// The receiver is installed when the session is ready, before the future completes, so no
		// message can arrive ahead of it.
		acceptor = new SabreNetworkLayer("Acceptor", config(), (channel, message) -> false, new Listener(session -> {
			session.setMessageReceiver(received::add, IMessage.class);
			acceptedSession.complete(session);
		}), MessageHandlingTelemeter.noOpTelemeter());
		acceptor.start();
		// Port 0 lets the system choose a free port; listen returns the actual bound address,
		// which the initiator then uses.
		InetSocketAddress address = acceptor.listen(new InetSocketAddress("127.0.0.1", 0));

		CompletableFuture<Session> openedSession = new CompletableFuture<>();
		initiator = new SabreNetworkLayer("Initiator", config(), (channel, message) -> false, new Listener(openedSession::complete),
				MessageHandlingTelemeter.noOpTelemeter());
		initiator.start();
		initiator.connect(address);
		// Waits for the TLS handshake and the session setup on the initiator's side.
		Session session = openedSession.get(10, TimeUnit.SECONDS);
		assertTrue(session.isInitiator());

		session.sendMessage(new NoteMessage("hello over TLS"));
		// A protobuf message travels inside the wrapper from ProtoFactory; the receiving side gets
		// a ProtoWrapper whose getProto returns it.
		session.sendMessage(ProtoFactory.wrapMessage(SystemMigrationMessages.MigrationFileBackupStatus.newBuilder()
				.setMigrationFilePath("C:/user_settings/usmt_1/USMT.MIG").build()));

		// Both messages go over one session, so they must arrive in send order.
		IMessage first = received.poll(10, TimeUnit.SECONDS);
		assertEquals("hello over TLS", ((NoteMessage) first).getValue());
		IMessage second = received.poll(10, TimeUnit.SECONDS);
		assertEquals("C:/user_settings/usmt_1/USMT.MIG",
				((SystemMigrationMessages.MigrationFileBackupStatus) ((ProtoWrapper) second).getProto()).getMigrationFilePath());

		Session accepted = acceptedSession.get(10, TimeUnit.SECONDS);
		assertTrue(!accepted.isInitiator());
		// The delivered message carries the accepting session.
		assertTrue(first.getSession() == accepted);
		// The cast reaches the Netty channel, whose pipeline holds the SslHandler for the
		// connection.
		SslHandler ssl = ((SabreNetworkChannel) accepted.getNetworkChannel()).getChannel().pipeline().get(SslHandler.class);
		// The protocol actually negotiated, from the list that the config takes from
		// BasePipelineInitializer.Config.
		assertEquals("TLSv1.2", ssl.engine().getSession().getProtocol());
		assertEquals(List.of(accepted), acceptor.getSessionManager().getSessions());
	}

	/**
	 * Only sessionReady does anything; it passes the session to the callback.
	 */
	private static class Listener implements ISessionListener {
		private final java.util.function.Consumer<Session> onReady;

		Listener(java.util.function.Consumer<Session> onReady) {
			this.onReady = onReady;
		}

		@Override
		public void sessionCreated(Session session) {
		}

		@Override
		public void sessionReady(Session session) {
			onReady.accept(session);
		}

		@Override
		public void sessionEnded(Session session) {
		}
	}

	private static ISabreNetworkConfig config() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The keystore is a classpath resource next to this class; the same password opens the
		// store and the "peer" key entry.
		try (InputStream in = SabreNetworkLayerTest.class.getResourceAsStream("peer.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		PrivateKeyAndCert keyAndCert = new PrivateKeyAndCert((PrivateKey) keyStore.getKey("peer", "changeit".toCharArray()),
				(X509Certificate) keyStore.getCertificate("peer"));
		// Both endpoints share these settings: a 1 MiB maximum message size, flush batching off,
		// the JDK SSL provider, and the protocols and ciphers from BasePipelineInitializer.Config.
		return new ISabreNetworkConfig() {
			public PrivateKeyAndCert getPrivateKeyAndCert() {
				return keyAndCert;
			}

			public int getMaxMessageSize() {
				return 1024 * 1024;
			}

			public boolean isFlushBatchingEnabled() {
				return false;
			}

			public int maxWritesBeforeForcedFlush() {
				return 0;
			}

			public boolean shouldAlwaysBatchFlushes() {
				return false;
			}

			public boolean shouldUseJdkSslProvider() {
				return true;
			}

			public List<String> getSabreProtocols() {
				return BasePipelineInitializer.Config.SABRE_TLS_PROTOCOLS.getValue();
			}

			public List<String> getSabreCiphers() {
				return BasePipelineInitializer.Config.SABRE_TLS_CIPHERS.getValue();
			}
		};
	}
}
