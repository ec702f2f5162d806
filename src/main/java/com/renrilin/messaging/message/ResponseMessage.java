/*
 * Base for responses, tied to their request by requestId. The whole object is compressed with
 * CompressUtility on send. On receipt, fromBytes decompresses into a separate instance, copies
 * requestId and passes that instance to the subclass's fromObject for the other fields. It then
 * loads the request's MessageContext from the session and removes that entry. Errors in either
 * direction are rethrown as DebugRuntimeException.
 */
package com.renrilin.messaging.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.Session;
import com.renrilin.utils.LangUtils;

public abstract class ResponseMessage extends Message implements IResponseMessage  {

	private static final long serialVersionUID = 7115002442870644361L;

	protected long requestId;

	/**
	 * These transient fields stay null until loadMessageContext finds a context for requestId.
	 */
	private transient Object context = null;
	private transient IRequestMessage request = null;
	private transient IMessageReceiver messageReceiver;
	private transient Object messageReceiverProxyTarget;

	public long getRequestId() {
		return requestId;
	}

	public void setRequestId(long requestId) {
		this.requestId = requestId;
	}

	protected Session.MessageContext loadMessageContext() {
		// Needs the session to be set first, and looks up by requestId, so requestId must already
		// hold the received value.
		Session.MessageContext ctx = getSession().getMessageContext(requestId);
		if (ctx != null) {
			this.context = ctx.getContext();
			this.request = ctx.getRequest();
			this.messageReceiver = ctx.getMessageReceiver();
			this.messageReceiverProxyTarget = ctx.getMessageReceiverProxyTarget();
		}
		return ctx;
	}

	public Object getContext() {
		return context;
	}

	public IRequestMessage getRequest() {
		return request;
	}

	public abstract void fromObject(Object obj);

	public IMessageReceiver getMessageReceiver() {
		return messageReceiver;
	}

	public Object getMessageReceiverProxyTarget() {
		return messageReceiverProxyTarget;
	}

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
			// A decompressed object that is not an IResponseMessage fails the cast, and the catch
			// below wraps that error.
			IResponseMessage msg = (IResponseMessage) uncompressed;
			// Copied before fromObject and loadMessageContext, because the context lookup and its
			// removal are keyed by this id.
			this.requestId = msg.getRequestId();
			fromObject(uncompressed);
			Session.MessageContext ctx = loadMessageContext();
			if (ctx != null) {
				// The entry is removed once used, so a second response with the same requestId
				// finds no context and leaves the transient fields null.
				getSession().removeMessageContext(requestId);
			}
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to deserialize " + LangUtils.getClassShortName(getClass()) + ", " + e.getMessage(), e, new Object[] { this });
		}
	}

}
