/*
 * Holds the server's encoded public key as a plain byte array. getPublicKey returns that array
 * itself, so a caller that changes it changes the message.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Handshake step 3, server to client: the server's public key, X.509 encoded.
 */
public class PublicKeyResponseMessage extends Message {

	private static final long serialVersionUID = 7574918311415852851L;

	private byte[] publicKey;

	public PublicKeyResponseMessage() {
	}

	public PublicKeyResponseMessage(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public long getRemoteId() {
		return serialVersionUID;
	}
}
