/*
 * Runs a selector loop on one daemon thread that serves every socket of this Reactor. Other
 * threads never register channels with the selector directly. listen() and connect() open channels
 * on the caller's thread and queue a task that the loop runs after its next select. Each pass of
 * run() first runs the queued tasks, then handles the ready keys in the order accept, read, write;
 * each Connection does its own reading and drains its own send queue. stop() closes the listeners
 * and connections, then ends the loop and waits for the thread.
 */
package com.renrilin.nio.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One thread that serves any number of socket connections through a Selector: it accepts on the addresses it listens
 * on (making each connection with its handler), calls Connection.read() when a socket has bytes and sends what the
 * connections queued. connect() opens a connection to another address.
 */
public class Reactor implements Runnable {

	private static final Logger log = Logger.getLogger(Reactor.class.getName());

	private static final int CONNECT_TIMEOUT = 30 * 1000;

	private final String name;

	private final IConnectionHandler handler;

	/**
	 * Work for the Reactor's thread. register() on a channel can block while another thread is in
	 * select(), so registration is queued here and runOnReactor() wakes the selector.
	 */
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

	private final List<ServerSocketChannel> servers = new ArrayList<ServerSocketChannel>();

	/**
	 * Guarded by its own lock, because accept() adds on the Reactor's thread while connect() and
	 * closed() change the list from other threads.
	 */
	private final List<Connection> connections = new ArrayList<Connection>();

	private Selector selector;

	private Thread thread;

	private volatile boolean running;

	public Reactor(String name, IConnectionHandler handler) {
		this.name = name;
		this.handler = handler;
	}

	/**
	 * Repeated calls while running do nothing. The selector exists before the thread starts, so
	 * run() never sees it null.
	 */
	public synchronized void start() throws IOException {
		if (running) {
			return;
		}
		selector = Selector.open();
		running = true;
		thread = new Thread(this, "Reactor-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Accept connections on the address (port 0 picks a free port). Returns the address bound.
	 */
	public InetSocketAddress listen(InetSocketAddress address) throws IOException {
		final ServerSocketChannel server = ServerSocketChannel.open();
		server.socket().setReuseAddress(true);
		// Setting SO_REUSEADDR before bind() allows binding a port that old connections still hold
		// in TIME_WAIT.
		server.bind(address);
		server.configureBlocking(false);
		synchronized (servers) {
			servers.add(server);
		}
		runOnReactor(new Runnable() {
			public void run() {
				try {
					server.register(selector, SelectionKey.OP_ACCEPT);
				} catch (IOException e) {
					log.log(Level.WARNING, name + " unable to accept on " + server + ", e=" + e, e);
				}
			}
		});
		// For port 0 this is the port the system chose. It is known as soon as bind() returns,
		// before the Reactor has registered the channel.
		return (InetSocketAddress) server.socket().getLocalSocketAddress();
	}

	/**
	 * Stop accepting connections; the open connections stay.
	 */
	public void stopListening() {
		synchronized (servers) {
			for (ServerSocketChannel server : servers) {
				try {
					server.close();
				} catch (IOException e) {
					log.log(Level.FINE, name + " exception closing " + server + ", e=" + e, e);
				}
			}
			servers.clear();
		}
		// a closed channel still listens until the selector drops its key: wait for the Reactor to drop it
		final CountDownLatch dropped = new CountDownLatch(1);
		runOnReactor(new Runnable() {
			public void run() {
				try {
					// selectNow() on the Reactor's thread removes the cancelled keys of the closed
					// channels.
					selector.selectNow();
				} catch (IOException e) {
					log.log(Level.FINE, name + " exception dropping closed keys, e=" + e, e);
				}
				dropped.countDown();
			}
		});
		// A wait on the Reactor's own thread would block the very thread that runs the task, and a
		// stopped Reactor runs no tasks, so both cases skip the wait. Otherwise the wait lasts at
		// most 5 s.
		if (running && !isReactorThread()) {
			try {
				dropped.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Connect the given connection to the address; it is open and reading on return.
	 */
	public Connection connect(InetSocketAddress address, Connection connection) throws IOException {
		SocketChannel channel = SocketChannel.open();
		try {
			// The connect blocks the caller for up to 30 s; only afterwards is the channel
			// switched to non-blocking for the selector. On failure the channel is closed and the
			// connection is left without a context.
			channel.socket().connect(address, CONNECT_TIMEOUT);
			channel.configureBlocking(false);
			channel.socket().setTcpNoDelay(true);
		} catch (IOException e) {
			channel.close();
			throw e;
		}
		register(channel, connection);
		// The registration task may not have run yet. Writes made now wait in the send queue and
		// are picked up at registration.
		handler.connected(connection);
		return connection;
	}

	private void register(final SocketChannel channel, final Connection connection) {
		final ConnectionContext context = new ConnectionContext(this, channel, connection);
		// The context is set at once, so write() can queue before the channel is registered.
		connection.setContext(context);
		synchronized (connections) {
			connections.add(connection);
		}
		runOnReactor(new Runnable() {
			public void run() {
				try {
					// Registration is skipped when the connection was closed before the task ran.
					if (!context.isClosed()) {
						// Write interest is asked for straight away when sends are already queued.
						int ops = SelectionKey.OP_READ | (connection.isSendPending() ? SelectionKey.OP_WRITE : 0);
						context.setKey(channel.register(selector, ops, context));
						// a send queued after ops was read found no key to ask for writing
						if (connection.isSendPending()) {
							context.addWriteInterest();
						}
					}
				} catch (IOException e) {
					log.log(Level.WARNING, name + " unable to register " + connection + ", e=" + e, e);
					// close() goes through closed(), so the handler hears disconnected().
					connection.close();
				}
			}
		});
	}

	private void runOnReactor(Runnable task) {
		tasks.add(task);
		wakeup();
	}

	void wakeup() {
		Selector s = selector;
		// selector is null before start(). The wakeup is then skipped, and queued tasks wait for
		// the loop.
		if (s != null) {
			s.wakeup();
		}
	}

	/**
	 * Called once by a connection as it closes.
	 */
	void closed(Connection connection) {
		synchronized (connections) {
			// The connection is removed before the handler hears of it, so the handler never finds
			// it still listed.
			connections.remove(connection);
		}
		try {
			handler.disconnected(connection);
		} catch (Throwable e) {
			log.log(Level.WARNING, name + " exception in disconnected() for " + connection + ", e=" + e, e);
		}
	}

	/**
	 * Stop accepting, close every connection and end the thread.
	 */
	public void stop() {
		stopListening();
		List<Connection> open;
		synchronized (connections) {
			// A copy is walked, because close() calls closed(), which removes from the list.
			open = new ArrayList<Connection>(connections);
		}
		for (Connection connection : open) {
			connection.close();
		}
		// Set after the connections are closed. The loop sees it after the wakeup, or at the
		// latest when the one-second select times out.
		running = false;
		wakeup();
		Thread t = thread;
		// A thread joining itself would just wait the 5 s, so a stop from the Reactor's thread
		// does not join.
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void run() {
		try {
			while (running) {
				// The 1 s timeout bounds how long a change to running goes unseen when no wakeup
				// arrives.
				selector.select(1000);
				// Tasks run after select returns and before keys are handled, so channels
				// registered by a task are selected on the next pass.
				for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
					task.run();
				}
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					// select() does not empty the selected-key set, so each key is removed as it
					// is handled; otherwise it would be handled again.
					keys.remove();
					try {
						// isValid() is checked before each step because the read step may close
						// the connection and cancel the key. A key that another thread cancels in
						// between raises CancelledKeyException, caught below.
						if (key.isValid() && key.isAcceptable()) {
							accept((ServerSocketChannel) key.channel());
						}
						if (key.isValid() && key.isReadable()) {
							read((ConnectionContext) key.attachment());
						}
						if (key.isValid() && key.isWritable()) {
							write((ConnectionContext) key.attachment());
						}
					} catch (CancelledKeyException e) {
						// closed meanwhile
					}
				}
			}
		} catch (Throwable e) {
			// Any Throwable ends the loop. finally marks the Reactor stopped and closes the
			// selector, which deregisters the channels but does not close the Connection objects.
			log.log(Level.SEVERE, name + " reactor failed, e=" + e, e);
		} finally {
			running = false;
			try {
				selector.close();
			} catch (IOException e) {
				log.log(Level.FINE, name + " exception closing selector, e=" + e, e);
			}
		}
	}

	private void accept(ServerSocketChannel server) {
		SocketChannel channel = null;
		try {
			channel = server.accept();
			// In non-blocking mode, accept() returns null when no connection is waiting.
			if (channel == null) {
				return;
			}
			channel.configureBlocking(false);
			channel.socket().setTcpNoDelay(true);
			Connection connection = handler.newConnection();
			ConnectionContext context = new ConnectionContext(this, channel, connection);
			connection.setContext(context);
			synchronized (connections) {
				connections.add(connection);
			}
			// Registered directly since this runs on the Reactor's thread, and before connected(),
			// so the handler can write and change interest at once.
			context.setKey(channel.register(selector, SelectionKey.OP_READ, context));
			handler.connected(connection);
		} catch (Throwable e) {
			log.log(Level.WARNING, name + " unable to accept a connection, e=" + e, e);
			// Only the channel is closed here; the handler is not told.
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException e2) {
					// closing anyway
				}
			}
		}
	}

	private void read(ConnectionContext context) {
		Connection connection = context.getConnection();
		try {
			// An exception from read(), including from handler code it calls, closes the
			// connection.
			connection.bytesRead(connection.read());
		} catch (Throwable e) {
			log.log(Level.FINE, name + " closing " + connection + " after read, e=" + e, e);
			connection.close();
		}
	}

	private void write(ConnectionContext context) {
		Connection connection = context.getConnection();
		try {
			if (connection.writeQueued()) {
				// Write interest is dropped once the queue is empty; otherwise the selector would
				// report the writable socket on every pass.
				context.removeWriteInterest();
				// A write() on another thread between the empty queue and the removal had its
				// interest request undone; this recheck asks for it again.
				if (connection.isSendPending()) {
					context.addWriteInterest();
				}
			}
		} catch (Throwable e) {
			log.log(Level.FINE, name + " closing " + connection + " after write, e=" + e, e);
			connection.close();
		}
	}

	/**
	 * Tell if the caller runs on this Reactor's thread.
	 */
	boolean isReactorThread() {
		// thread is set by start(); before that, no thread is the Reactor's thread.
		return thread == Thread.currentThread();
	}

	@Override
	public String toString() {
		return "Reactor[" + name + ", running = " + running + ", #connections = " + connections.size() + "]";
	}
}
