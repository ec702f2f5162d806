/*
 * Bundles two byte arrays that are encrypted by different means, one under the server's public key
 * and one under the session cipher. The two-argument constructor sets both together, the getters
 * return them uncopied, and the no-argument constructor leaves both null.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Handshake step 4, client to server: the client's random and premaster secret encrypted with the server's public
 * key, and the client's handshake hash encrypted with the new session cipher.
 */
public class SecurityProviderInitializedMessage extends Message {

	private static final long serialVersionUID = 5375270654777870840L;

	private byte[] publicKeyEncryptedPackage;
	private byte[] symetricEncryptedHandshakeHash;

	public SecurityProviderInitializedMessage() {
	}

	public SecurityProviderInitializedMessage(byte[] publicKeyEncryptedPackage, byte[] symetricEncryptedHandshakeHash) {
		this.publicKeyEncryptedPackage = publicKeyEncryptedPackage;
		this.symetricEncryptedHandshakeHash = symetricEncryptedHandshakeHash;
	}

	public byte[] getPublicKeyEncryptedPackage() {
		return publicKeyEncryptedPackage;
	}

	public byte[] getSymetricEncryptedHandshakeHash() {
		return symetricEncryptedHandshakeHash;
	}

	/**
	 * Returns the class's serialVersionUID as the message id.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}
}
