/*
 * Opens the handshake with three fields that the three-argument constructor sets together. The
 * version and the algorithm id are single bytes, so each allows at most 256 values, and the random
 * array is returned without copying.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.message.Message;

/**
 * Handshake step 1, server to client: the server's protocol version, the id of the symmetric algorithm it uses and
 * its random bytes.
 */
public class SecurityProviderReadyMessage extends Message {

	private static final long serialVersionUID = 8742514861359412280L;

	private byte protocolVersion;
	private byte symmetricAlgorithmId;
	private byte[] serverRandom;

	public SecurityProviderReadyMessage() {
	}

	public SecurityProviderReadyMessage(byte protocolVersion, byte symmetricAlgorithmId, byte[] serverRandom) {
		this.protocolVersion = protocolVersion;
		this.symmetricAlgorithmId = symmetricAlgorithmId;
		this.serverRandom = serverRandom;
	}

	public byte getProtocolVersion() {
		return protocolVersion;
	}

	public byte getSymmetricAlgorithmId() {
		return symmetricAlgorithmId;
	}

	public byte[] getServerRandom() {
		return serverRandom;
	}

	/**
	 * Returns the class's serialVersionUID as the message id.
	 */
	public long getRemoteId() {
		return serialVersionUID;
	}
}
