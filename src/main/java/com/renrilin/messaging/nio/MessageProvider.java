/*
 * start must run before any session is opened: the open methods check the started flag and use the
 * queue and reactors that start creates. A session goes through newSession, which registers it and
 * wires its connection to the queue, buffer size and shared rate limiter. It then goes through
 * created and, once its connection is up, through started, and it leaves through closeSession. The
 * provider's own monitor guards the reactors and the started flag, while the sessions list has its
 * own lock. Listener callbacks here run while neither lock is held.
 */
package com.renrilin.messaging.nio;

import com.renrilin.crypto.SymmetricAlgorithm;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.DHBlowfishProvider;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.messaging.security.SecurityProvider;
import com.renrilin.nio.net.Connection;
import com.renrilin.nio.net.ConnectionContext;
import com.renrilin.nio.net.IConnectionHandler;
import com.renrilin.nio.net.Reactor;
import com.renrilin.nio.net.SendRateLimiter;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sessions over TCP sockets. Each local session (a listening location) has its own Reactor; the remote sessions this
 * provider opens share one. The messages read from every connection are delivered by one MessageQueue. When a
 * security provider is set, or security is enabled in the options, each new session is secured before its listener
 * hears sessionReady; with security enabled and none set, start() makes a SecurityProvider with a new RSA key pair,
 * which also serves the Diffie-Hellman handshake (or a DHBlowfishProvider alone when the options ask for
 * Diffie-Hellman only).
 */
public class MessageProvider implements IMessageProvider {

	private static final Logger log = Logger.getLogger(MessageProvider.class.getName());

	private final MessageProviderOptions options;

	/**
	 * Keyed by the location's full address, so a second openLocalSession on the same address is
	 * refused.
	 */
	private final Map<String, Reactor> localReactors = new HashMap<String, Reactor>();

	/** Reactors whose location was closed; their sessions stay until they close or the provider stops. */
	private final List<Reactor> closedLocalReactors = new ArrayList<Reactor>();

	private final List<Session> sessions = new ArrayList<Session>();

	/**
	 * Made by start with a Handler that has no listener, so the sessions it connects are the ones
	 * already made in openRemoteSession.
	 */
	private Reactor remoteReactor;

	private MessageQueue messageQueue;

	/**
	 * volatile because setSecurityProvider is not synchronized and created and started may run on
	 * other threads. Each reads the field once into a local, so a concurrent change cannot switch
	 * providers partway through a call.
	 */
	private volatile ISecurityProvider securityProvider;

	/**
	 * True only for a provider made by start, which stop then shuts down; a provider given to
	 * setSecurityProvider is left running.
	 */
	private boolean ownSecurityProvider;

	/**
	 * 65536 bytes by default; the value is copied into each connection when its session is made.
	 */
	private int inboundMessageBufferSize = 64 * 1024;

	/** The limit all sessions of this provider send at, together. */
	private final SendRateLimiter sendRateLimiter = new SendRateLimiter();

	/**
	 * Guarded by this object's monitor. stop clears it first, so a second stop returns at once.
	 */
	private boolean started;

	public MessageProvider() {
		this(new MessageProviderOptions());
	}

	public MessageProvider(MessageProviderOptions options) {
		this.options = options;
	}

	public synchronized void start() {
		if (started) {
			return;
		}
		// A provider set beforehand through setSecurityProvider takes precedence; one is made here
		// only when none is set.
		if (options.securityEnabled && securityProvider == null) {
			securityProvider = options.securityProviderDHOnly ? new DHBlowfishProvider(options.numWorkers) : newSecurityProvider();
			ownSecurityProvider = true;
		}
		messageQueue = new MessageQueue(options.numWorkers);
		messageQueue.start();
		remoteReactor = new Reactor(options.name + "-out", new Handler(null));
		try {
			remoteReactor.start();
		} catch (IOException e) {
			throw new RuntimeException("MessageProvider " + options.name + ": unable to start, " + e, e);
		}
		started = true;
		log.info("MP:: " + options.name + " started. numWorkers=" + options.numWorkers + ", security=" + securityProvider);
	}

	private SecurityProvider newSecurityProvider() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(SecurityProvider.Algoritms.PUBLIC_KEY_ALGORITHM);
			generator.initialize(SecurityProvider.Algoritms.KEY_SIZE);
			KeyPair keyPair = generator.generateKeyPair();
			SecurityProvider sp = new SecurityProvider(keyPair, SymmetricAlgorithm.AES, options.numWorkers);
			// a client that knows only the Diffie-Hellman handshake is served too
			sp.setDhBlowfishProvider(new DHBlowfishProvider(options.numWorkers));
			return sp;
		} catch (Exception e) {
			throw new RuntimeException("MessageProvider " + options.name + ": unable to make a key pair, " + e, e);
		}
	}

	/**
	 * Stops listening, closes every session (each listener hears sessionEnded) and ends the threads.
	 */
	public void stop() {
		List<Reactor> reactors;
		// Everything to stop is collected and the maps are cleared under the lock. The reactors
		// are then stopped without holding it, and a concurrent open fails because started is
		// already false.
		synchronized (this) {
			if (!started) {
				return;
			}
			started = false;
			reactors = new ArrayList<Reactor>(localReactors.values());
			reactors.addAll(closedLocalReactors);
			localReactors.clear();
			closedLocalReactors.clear();
			reactors.add(remoteReactor);
		}
		for (Reactor reactor : reactors) {
			reactor.stop();
		}
		// getSessions returns a copy, because each close removes its session from the list through
		// closeSession during this loop.
		for (Session session : getSessions()) {
			session.close();
		}
		messageQueue.close();
		if (ownSecurityProvider) {
			// start makes only these two types, so one of the branches applies to any provider
			// this object owns.
			if (securityProvider instanceof SecurityProvider) {
				((SecurityProvider) securityProvider).stop();
			} else if (securityProvider instanceof DHBlowfishProvider) {
				((DHBlowfishProvider) securityProvider).stop();
			}
			securityProvider = null;
			ownSecurityProvider = false;
		}
		log.info("MP:: " + options.name + " stopped.");
	}

	public void setSecurityProvider(ISecurityProvider securityProvider) {
		// Sessions read the field when they are created and when they are started, so a change
		// affects only the steps that have not yet happened.
		this.securityProvider = securityProvider;
		this.ownSecurityProvider = false;
	}

	public ISecurityProvider getSecurityProvider() {
		return securityProvider;
	}

	public int getInboundMessageBufferSize() {
		return inboundMessageBufferSize;
	}

	/**
	 * How many bytes of received messages a connection holds while its earlier messages are being handled; it stops
	 * reading beyond that. Applies to the sessions opened afterwards.
	 */
	public void setInboundMessageBufferSize(int inboundMessageBufferSize) {
		this.inboundMessageBufferSize = inboundMessageBufferSize;
	}

	public void setOutboundMessageBufferSize(int outboundMessageBufferSize) {
		throw new UnsupportedOperationException("MessageProvider does not support setOutboundMessageBufferSize()!");
	}

	public void setOutboundDequeueSize(int outboundDequeueSize) {
		throw new UnsupportedOperationException("MessageProvider does not support setOutboundDequeueSize()!");
	}

	/**
	 * The sum of the average send rates of the open sessions.
	 */
	public double getAverageSendRate() {
		// Sums over a copy of the list, so sessions opening or closing meanwhile do not disturb
		// the loop; the result is 0 when none are open.
		double rate = 0;
		for (Session session : getSessions()) {
			rate += session.getAverageWriteRateInBytesPerSec();
		}
		return rate;
	}

	/**
	 * Limits the bytes per second that all sessions of this provider send together; 0 for no limit. Each send waits
	 * until it fits the rate.
	 */
	public void setSendRateLimit(long bytesPerSecond) {
		// newSession hands this same limiter object to every connection, so the setting reaches
		// sessions already open as well.
		sendRateLimiter.setBytesPerSecond(bytesPerSecond);
	}

	public long getSendRateLimit() {
		return sendRateLimiter.getBytesPerSecond();
	}

	public void openLocalSession(ISessionListener listener) throws IOException {
		// With a null location, the call below throws IOException.
		openLocalSession(listener, null);
	}

	/**
	 * Listens at the location; each session that connects there is handed to the listener.
	 * 
	 * @throws IOException
	 *             when the location cannot be listened on, e.g. its port is taken
	 */
	public void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
		if (location == null) {
			throw new IOException("No location to listen on");
		}
		Reactor reactor;
		synchronized (this) {
			checkStarted();
			// The address is checked and reserved under one lock, so two callers cannot both
			// listen on it.
			if (localReactors.containsKey(location.getFullAddress())) {
				throw new IOException("Already listening on " + location.getFullAddress());
			}
			reactor = new Reactor(options.name + "-" + location.getPort(), new Handler(listener));
			localReactors.put(location.getFullAddress(), reactor);
		}
		try {
			reactor.start();
			reactor.listen(toSocketAddress(location));
			log.info("MP:: " + options.name + " listening on " + location.getFullAddress());
		} catch (IOException e) {
			// On failure the reservation is undone and the reactor stopped, so the same address
			// can be tried again.
			synchronized (this) {
				localReactors.remove(location.getFullAddress());
			}
			reactor.stop();
			throw e;
		}
	}

	/**
	 * Stops listening at the location; the sessions opened there stay open.
	 */
	public void closeLocal(ILocation location) {
		Reactor reactor;
		synchronized (this) {
			// The reactor is moved rather than stopped because it still serves the sessions
			// accepted there; stop later stops it with the others.
			reactor = localReactors.remove(location.getFullAddress());
			if (reactor != null) {
				closedLocalReactors.add(reactor);
			}
		}
		if (reactor != null) {
			reactor.stopListening();
		}
	}

	public Object openRemoteSession(ISessionListener listener) throws IOException {
		return openRemoteSession(listener, null);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
		return openRemoteSession(listener, location, null);
	}

	public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData) throws IOException {
		return openRemoteSession(listener, location, null, sessionData);
	}

	/**
	 * Connects to the location and returns the new session. The session data is in the session, and the listener has
	 * heard sessionCreated, before the connection is made, so that the session can take the first message that
	 * arrives; sessionReady follows once it is connected (and secured). Binding the local end is not supported.
	 * 
	 * @throws IOException
	 *             when the connection cannot be made; the session is then closed and its listener hears sessionEnded
	 */
	public Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation, Map<Object, Object> sessionData)
			throws IOException {
		if (location == null) {
			throw new IOException("No location to connect to");
		}
		if (bindLocation != null) {
			throw new UnsupportedOperationException("MessageProvider does not support a bind location!");
		}
		Reactor reactor;
		// Only the reactor is read under the lock; making the session and connecting run outside
		// it.
		synchronized (this) {
			checkStarted();
			reactor = remoteReactor;
		}
		// The connection and session are made here, not by the reactor's Handler. That Handler has
		// no listener, so connected takes the session from this connection.
		MessageConnection connection = new MessageConnection();
		Session session = newSession(connection, listener, false);
		if (sessionData != null) {
			session.putAll(sessionData);
		}
		// Set from the target for now; connected overwrites it with the socket's actual remote
		// address.
		session.setRemoteLocation(new Location(location.getAddress(), location.getPort()));
		created(session);
		try {
			reactor.connect(toSocketAddress(location), connection);
		} catch (IOException e) {
			session.close();
			throw e;
		}
		return session;
	}

	/**
	 * Called by Session.close; the listener hears sessionEnded once.
	 */
	public void closeSession(Session session) {
		boolean removed;
		synchronized (sessions) {
			// Only the call that actually removes the session notifies the listener. Repeated
			// closes, or a close after removeSession, therefore produce no second sessionEnded.
			removed = sessions.remove(session);
		}
		if (removed) {
			ISessionListener listener = session.getSessionListener();
			if (listener != null) {
				try {
					listener.sessionEnded(session);
				} catch (Throwable e) {
					log.log(Level.WARNING, "MP:: Exception in sessionEnded, " + session + ", e=" + e, e);
				}
			}
		}
	}

	/**
	 * Forgets the session without closing it.
	 */
	public void removeSession(Session session) {
		synchronized (sessions) {
			sessions.remove(session);
		}
	}

	private List<Session> getSessions() {
		synchronized (sessions) {
			// Returns a snapshot, so callers iterate without holding the list's lock.
			return new ArrayList<Session>(sessions);
		}
	}

	private void checkStarted() throws IOException {
		if (!started) {
			throw new IOException("MessageProvider " + options.name + " is not started");
		}
	}

	private static InetSocketAddress toSocketAddress(ILocation location) {
		String address = location.getAddress();
		// A null or empty address gives the wildcard address with only the port.
		if (address == null || address.length() == 0) {
			return new InetSocketAddress(location.getPort());
		}
		return new InetSocketAddress(address, location.getPort());
	}

	private Session newSession(MessageConnection connection, ISessionListener listener, boolean local) {
		Session session = new Session(UniqueId.generateId(), connection, listener);
		session.setLocal(local);
		session.setMessageProvider(this);
		// Each session gets its own MessageFactory, so type ids are registered per connection.
		session.setMessageFactory(new MessageFactory());
		connection.setMessageQueue(messageQueue);
		connection.setInboundMessageBufferSize(inboundMessageBufferSize);
		connection.setSendRateLimiter(sendRateLimiter);
		connection.setSession(session);
		// The session joins the list before its listener hears sessionCreated, so a stop during
		// setup still closes it.
		synchronized (sessions) {
			sessions.add(session);
		}
		return session;
	}

	/**
	 * The listener, and the security provider, set up the session's receivers.
	 */
	private void created(Session session) {
		session.getSessionListener().sessionCreated(session);
		ISecurityProvider sp = securityProvider;
		if (sp != null) {
			sp.secureSessionCreated(session);
		}
	}

	/**
	 * The session is connected: secure it, or tell its listener it is ready.
	 */
	private void started(Session session) {
		ISecurityProvider sp = securityProvider;
		if (sp != null) {
			// With a security provider, sessionReady is not called here.
			sp.secureSessionStarted(session);
		} else {
			session.getSessionListener().sessionReady(session);
		}
	}

	/**
	 * Makes the sessions of one Reactor's connections: with a listener, those it accepts; without, the remote sessions
	 * this provider opens.
	 */
	private class Handler implements IConnectionHandler {

		private final ISessionListener listener;

		Handler(ISessionListener listener) {
			this.listener = listener;
		}

		public Connection newConnection() {
			return new MessageConnection();
		}

		public void connected(Connection connection) {
			MessageConnection mc = (MessageConnection) connection;
			ConnectionContext context = mc.getContext();
			// With a listener, this is an accepted connection that needs a new session. Without
			// one, the session was attached to the connection in newSession during
			// openRemoteSession.
			Session session = listener != null ? newSession(mc, listener, true) : mc.getSession();
			try {
				session.setLocalLocation(new Location(context.getLocalAddress()));
				session.setRemoteLocation(new Location(context.getRemoteAddress()));
				if (listener != null) {
					created(session);
				}
				started(session);
			} catch (RuntimeException e) {
				log.log(Level.WARNING, "MP:: Exception starting session, closing " + session + ", e=" + e, e);
				session.close();
			}
		}

		public void disconnected(Connection connection) {
			Session session = ((MessageConnection) connection).getSession();
			// A session already closed, for example by stop, is not closed again.
			if (session != null && !session.isClosed()) {
				session.close();
			}
		}
	}

	@Override
	public String toString() {
		return "MessageProvider[" + options.name + ", #sessions=" + getSessions().size() + "]";
	}
}
