package com.renrilin.nio.net;

/**
 * Makes the connection for each socket a Reactor accepts, and is told when a connection opens and closes.
 */
public interface IConnectionHandler {

	/**
	 * A new, unconnected connection for a socket just accepted.
	 */
	public Connection newConnection();

	/**
	 * The connection is open and reading; called on the Reactor's thread for accepted sockets and on the connecting
	 * thread for connect().
	 */
	public void connected(Connection connection);

	/**
	 * The connection was closed, from either end; called once.
	 */
	public void disconnected(Connection connection);
}
