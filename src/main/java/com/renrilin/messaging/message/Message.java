/*
 * Base for messages that hold the Session they belong to and turn themselves into bytes and back
 * with TinySerializer. reply sends through that session, failing with MessageException when it is
 * unset or closed. Serialization errors are logged, not thrown: toBytes then returns null and
 * fromBytes leaves the fields as they were.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.TinySerializer;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base message, serialized with TinySerializer.
 */
public abstract class Message implements IMessage {

	private static final long serialVersionUID = 3413645989100861846L;
    private static final Logger log = Logger.getLogger(Message.class.getName());

	/**
	 * Transient, so the session is never part of the serialized bytes and must be set on each
	 * side, as MessageConnection.buildMessage does before fromBytes.
	 */
	private transient Session session;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public void reply(IMessage replyMessage) throws MessageException {
		Session activeSession = getSession();
		if (activeSession == null) {
			throw new MessageException("Session is null");
		}

		if (activeSession.isClosed()) {
			throw new MessageException("Session closed");
		}

		activeSession.sendMessage(replyMessage);
	}

	public byte[] toBytes() {
        try{
            return TinySerializer.toByteArray(this);
        } catch(Exception e) {
            log.log(Level.INFO, "Exception in toBytes() in " + this + ", " + e, e);
            // A null result is replaced by an empty payload in MessageConnection.sendMessage, so
            // the peer receives a zero-length frame.
            return null;
        }
	}

	public void fromBytes(byte[] bytes) {
        try{
            TinySerializer.fromByteArray(this, bytes);
        } catch(Exception e) {
            log.log(Level.INFO, "Exception in fromBytes() in " + this + ", " + e, e);
        }
	}

	public int length() {
		// Zero for the base class, so a message that keeps this value adds nothing to the byte
		// totals that DirectMessageQueue enforces.
		return 0;
	}

	public Class<?> getActualMessageClass() {
		return getClass();
	}

	/**
	 * The fixed overhead of a message; subclasses add the sizes of their fields to it.
	 */
	public int getMessageSizeEstimate() {
		return 16;
	}

	@Override
	public String toString() {
		// Produces the simple class name and the session id in brackets, or empty brackets when no
		// session is set.
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("[");
		if (session != null) {
			buffer.append(session.getSessionId());
		}
		buffer.append("] ");
		return buffer.toString();
	}
}
