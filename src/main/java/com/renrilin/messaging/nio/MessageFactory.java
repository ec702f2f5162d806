/*
 * Creates messages from the type ids used on one connection. addType records a class under the id
 * narrowed to 16 bits, and newInstance builds a fresh instance of that class through its
 * no-argument constructor. Every map access goes through this object's lock.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.message.ClassMessage;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * The message types known on one connection. A type travels on the wire under its remote id narrowed to a short, so
 * types are kept under that short. Each factory knows ClassMessage, which tells the other end the class behind a new
 * id; the rest are added as they are sent or announced.
 */
public class MessageFactory implements IMessageFactory {

	private final Map<Short, Class<?>> types = new HashMap<Short, Class<?>>();

	public MessageFactory() {
		addType(ClassMessage.REMOTE_ID, ClassMessage.class);
	}

	public synchronized boolean hasType(long remoteId) {
		// Narrowing keeps only the low 16 bits, so ids 1 and 65537 are the same key, and a later
		// addType for either replaces the earlier class.
		return types.containsKey(Short.valueOf((short) remoteId));
	}

	public synchronized void addType(long remoteId, Class<?> type) {
		types.put(Short.valueOf((short) remoteId), type);
	}

	public IMessage newInstance(long remoteId) {
		Class<?> type;
		synchronized (this) {
			// Only the lookup holds the lock; the reflective construction below runs outside it.
			// An unknown id yields null, not an exception.
			type = types.get(Short.valueOf((short) remoteId));
		}
		if (type == null) {
			return null;
		}
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			return (IMessage) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unable to create message of type " + type.getName() + ", remoteId=" + remoteId, e);
		}
	}
}
