package com.renrilin.messaging.nio;

/**
 * Settings for a MessageProvider.
 */
public class MessageProviderOptions {

	/** Names the provider's threads. */
	public String name = "MP";

	/** The number of MessageQueue workers that deliver received messages. */
	public int numWorkers = 5;

	/** Whether sessions are secured before they are ready. */
	public boolean securityEnabled;

	/** With security enabled, secure sessions with the Diffie-Hellman provider alone. */
	public boolean securityProviderDHOnly;
}
