/*
 * Carries only the client's protocol version, held as a short, while the ready message holds its
 * version as a byte.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Handshake step 2, client to server, sent when the client holds no public key for the server.
 */
public class PublicKeyRequestMessage extends Message {

	private static final long serialVersionUID = 6003810849197860622L;

	private short protocolVersion;

	public PublicKeyRequestMessage() {
	}

	public PublicKeyRequestMessage(short protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public short getProtocolVersion() {
		return protocolVersion;
	}

	/**
	 * Returns the class's serialVersionUID as the message id, as the other handshake messages do.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}
}
