/*
 * Base for messages tied to a session. It holds the session a message came on and sends replies
 * back through it. It converts itself to and from bytes with TinySerializer, logging failures
 * instead of throwing them.
 */
package com.renrilin.messaging.message;

import com.renrilin.io.TinySerializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.SessionClosedException;
import com.renrilin.net.InvalidPortException;

public abstract class Message implements IMessage
{
	private static final long serialVersionUID = 3413645989100861846L;

	private static final Logger log = LoggerFactory.getLogger(Message.class);

	/**
	 * Marked transient, so Java serialization skips it; a rebuilt message has no session until
	 * setSession is called.
	 */
	private transient ISession session;

	@Override
	public ISession getSession()
	{
		return this.session;
	}

	@Override
	public void setSession(final ISession session)
	{
		this.session = session;
	}

	public void reply(final IMessage replyMessage) throws MessageException
	{
		final ISession s = getSession();
		// Null and closed sessions are rejected with distinct exceptions before anything is sent.
		if (s == null)
		{
			throw new MessageException("Session is null");
		}
		if (s.isClosed())
		{
			throw new SessionClosedException();
		}
		s.sendMessage(replyMessage);
	}

	@Override
	public byte[] toBytes()
	{
		try
		{
			return TinySerializer.toByteArray(this);
		}
		catch (final Exception e)
		{
			log.info("Problem in toBytes() in {}, {}", this, e.getMessage(), e);
			// Any failure is logged and yields null, so callers must handle a null array.
			return null;
		}
	}

	@Override
	public void fromBytes(final byte[] bytes)
	{
		try
		{
			// Fields are filled in place; exceptions are only logged, so this object may be left
			// partly populated.
			TinySerializer.fromByteArray(this, bytes);
		}
		catch (final InvalidPortException e)
		{
			log.infoWithDebugStack("Invalid port error while deserializing, see PL-31028. err={}", e, e.getMessage());
		}
		catch (final Exception e)
		{
			log.infoWithDebugStack("Exception in fromBytes() in {}, {}", e, this, e.getMessage());
		}
	}

	@Override
	public int length()
	{
		return 0;
	}

	@Override
	public String toString()
	{
		final StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName()).append("[");
		if (this.session != null)
		{
			buffer.append(this.session.getSessionId());
		}
		// A FooMessage on session abc renders as "FooMessage[abc] ", and without a session as
		// "FooMessage[] ".
		buffer.append("] ");
		return buffer.toString();
	}

	@Override
	public Class<?> getActualMessageClass()
	{
		return getClass();
	}

}
