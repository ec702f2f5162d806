/*
 * Registry from remote id to message class; newInstance returns null for unknown ids, so callers
 * check the result or call hasType first.
 */
package com.renrilin.messaging;

/**
 * The message types a session knows by remote id, used to build the message named by a type id read from the wire.
 */
public interface IMessageFactory {

    boolean hasType(long remoteId);

    void addType(long remoteId, Class<?> type);

    /**
     * A new, empty message of the type known under the id, or null when no type is known under it.
     */
    IMessage newInstance(long remoteId);
}
