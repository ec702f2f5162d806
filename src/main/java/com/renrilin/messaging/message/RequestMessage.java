/*
 * Gives each request a fresh id and stamps that id on replies. The whole object travels as
 * compressed serialized bytes: toBytes compresses this instance, and fromBytes restores the id
 * before the subclass copies the rest from the decoded object.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.messaging.MessageException;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

/**
 * A request. Each request gets its own id when it is made; a reply through it carries that id back, so the
 * requesting session finds the context it stored for the request. Like ResponseMessage it travels as a compressed
 * serialized copy, which fromObject reads into the receiving instance.
 */
public abstract class RequestMessage extends Message implements IRequestMessage {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned at construction, so a request being received first gets a new id here; fromBytes
	 * then overwrites it with the sender's id.
	 */
	protected long requestId = UniqueId.generateId();

	public long getRequestId() {
		return requestId;
	}

	public void reply(IResponseMessage response) throws MessageException {
		// The id is set before the base class sends the reply, so the response leaves already
		// carrying it.
		response.setRequestId(requestId);
		super.reply(response);
	}

	public abstract void fromObject(Object obj);

	@Override
	public byte[] toBytes() {
		try {
			return CompressUtility.compressObject(this);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to serialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

	@Override
	public void fromBytes(byte[] bytes) {
		try {
			Object uncompressed = CompressUtility.uncompressObject(bytes);
			// The decoded object must be an IRequestMessage. Any other type fails the cast and is
			// wrapped in DebugRuntimeException like every other decoding failure.
			this.requestId = ((IRequestMessage) uncompressed).getRequestId();
			fromObject(uncompressed);
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}
}
