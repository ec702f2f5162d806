/*
 * Contract for messages: a session reference, a remote type id, a byte form read and written both
 * ways, and a weight used in queues.
 */
package com.renrilin.messaging;

import java.io.Serializable;

/**
 * A message carried by a Session. On the wire a message is named by its remote id and carried as the bytes of
 * toBytes(), which fromBytes() reads back into a new instance of the same class.
 */
public interface IMessage extends Serializable {

    Session getSession();

    void setSession(Session session);

    long getRemoteId();

    byte[] toBytes();

    /**
     * Fills this instance in place from the bytes, so it is called on an empty message made for
     * the matching remote id.
     */
    void fromBytes(byte[] bytes);

    /**
     * The size this message counts for in an in-memory queue.
     */
    int length();

    Class<?> getActualMessageClass();
}
