/*
 * Carries one DH public key as encoded bytes. The same type travels both ways, and the receiving
 * session's isLocal decides which side handles it.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Diffie-Hellman exchange: one end's public key, X.509 encoded. The client sends its key first and the server
 * answers with its own.
 */
public class DHPublicKeyMessage extends Message {

	private static final long serialVersionUID = -792723338049442008L;

	private byte[] publicKey;

	public DHPublicKeyMessage() {
	}

	public DHPublicKeyMessage(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getPublicKey() {
		// Returns the held array itself, not a copy.
		return publicKey;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
