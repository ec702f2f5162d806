/*
 * Encodes a proxied payload message as an 18-byte big-endian frame holding the target id, the
 * source id and the payload's short id. fromBytes reads the same three fields in the same order.
 */
package com.renrilin.peer.message;

import java.nio.ByteBuffer;

public class PeerProxyPayloadMessage extends PeerProxyMessage {
	private static final long serialVersionUID = -4064931093401133952L;

	public PeerProxyPayloadMessage() {
	}

	public PeerProxyPayloadMessage(long targetId, long sourceId, ProxyPayload message) {
		super(targetId, sourceId, message);
	}

	@Override
	public byte[] toBytes() {
		ByteBuffer buf = ByteBuffer.allocate(18); // 8 + 8 + 2
		buf.putLong(targetId);
		buf.putLong(sourceId);
		// The cast requires message to be a ProxyPayload, and only its id is written.
		buf.putShort(((ProxyPayload) message).getPayloadId());
		return buf.array();
	}

	@Override
	public void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		targetId = buf.getLong();
		sourceId = buf.getLong();
		final short payloadId = buf.getShort();
		// The payload is rebuilt from its id alone.
		message = new ProxyPayload(payloadId);
	}
}
