/*
 * Carries a single encrypted byte array and nothing else. The getter returns that array without
 * copying, and the no-argument constructor leaves it null.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Handshake step 5, server to client: the server's handshake hash encrypted with the session cipher.
 */
public class SecurityProviderFinishedMessage extends Message {

	private static final long serialVersionUID = 4680268584103075220L;

	private byte[] symetricEncryptedHandshakeHash;

	public SecurityProviderFinishedMessage() {
	}

	public SecurityProviderFinishedMessage(byte[] symetricEncryptedHandshakeHash) {
		this.symetricEncryptedHandshakeHash = symetricEncryptedHandshakeHash;
	}

	public byte[] getSymetricEncryptedHandshakeHash() {
		return symetricEncryptedHandshakeHash;
	}

	/**
	 * The id is this class's serialVersionUID constant, like the ids of the other handshake
	 * messages.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}
}
