/*
 * Joins a connection to its Reactor. It holds the channel and the SelectionKey the Reactor
 * registered, and turns read and write interest on and off, both for the connection and for
 * application code that pauses reading. Each change wakes the selector, so a select in progress
 * returns and the next one uses the new interest set. close() marks the context closed, cancels
 * the key and closes the channel.
 */
package com.renrilin.nio.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * The socket of a connection as its Reactor keeps it: the channel, and whether the Reactor reads from it and writes
 * to it.
 */
public class ConnectionContext {

	private final Reactor reactor;

	private final SocketChannel channel;

	private final Connection connection;

	/**
	 * Null until the Reactor has registered the channel. It is set on the Reactor's thread and
	 * read on others, hence volatile.
	 */
	private volatile SelectionKey key;

	private volatile boolean closed;

	ConnectionContext(Reactor reactor, SocketChannel channel, Connection connection) {
		this.reactor = reactor;
		this.channel = channel;
		this.connection = connection;
	}

	/**
	 * The socket channel; null once closed.
	 */
	public SocketChannel getChannel() {
		return closed ? null : channel;
	}

	public InetSocketAddress getRemoteAddress() {
		return (InetSocketAddress) channel.socket().getRemoteSocketAddress();
	}

	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) channel.socket().getLocalSocketAddress();
	}

	/**
	 * Resume reading from the socket.
	 */
	public void addReadInterest() {
		setInterest(SelectionKey.OP_READ, true);
	}

	/**
	 * Stop reading from the socket until addReadInterest().
	 */
	public void removeReadInterest() {
		setInterest(SelectionKey.OP_READ, false);
	}

	void addWriteInterest() {
		setInterest(SelectionKey.OP_WRITE, true);
	}

	void removeWriteInterest() {
		setInterest(SelectionKey.OP_WRITE, false);
	}

	private void setInterest(int op, boolean on) {
		SelectionKey k = key;
		// Before registration there is no key, and the change is dropped; Reactor.register() makes
		// up for a lost write interest by checking for pending sends after setting the key. A
		// cancelled key is skipped.
		if (k != null && k.isValid()) {
			if (on) {
				// interestOpsOr and interestOpsAnd change one bit atomically, so a read change on
				// one thread and a write change on another do not overwrite each other.
				k.interestOpsOr(op);
			} else {
				k.interestOpsAnd(~op);
			}
			reactor.wakeup();
		}
	}

	void setKey(SelectionKey key) {
		this.key = key;
	}

	Connection getConnection() {
		return connection;
	}

	Reactor getReactor() {
		return reactor;
	}

	boolean isClosed() {
		return closed;
	}

	void close() {
		closed = true;
		SelectionKey k = key;
		if (k != null) {
			// A cancelled key stays in the selector until its next select; the wakeup below makes
			// that select come soon.
			k.cancel();
		}
		try {
			channel.close();
		} catch (IOException e) {
			// closing anyway
		}
		reactor.wakeup();
	}

	@Override
	public String toString() {
		// A closed context does not ask its closed socket for addresses.
		return "ConnectionContext[" + (closed ? "closed" : channel.socket().getLocalSocketAddress() + " <-> " + channel.socket().getRemoteSocketAddress()) + "]";
	}
}
