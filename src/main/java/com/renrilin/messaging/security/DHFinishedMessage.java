/*
 * Carries no fields; its arrival alone tells the server that the client has installed its cipher.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Diffie-Hellman exchange, client to server: the client has installed the session cipher, so the server may now
 * send secure messages.
 */
public class DHFinishedMessage extends Message {

	private static final long serialVersionUID = 644302575743358107L;

	/**
	 * Returns the class's serialVersionUID, so changing that constant changes the id this message
	 * reports.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}
}
