/*
 * Contract for the transport behind Session. A caller sets the security provider and buffer sizes,
 * calls start, then opens local sessions that listen at a location or remote sessions that connect
 * to one, and finally closes sessions, local listeners and the provider itself. Sessions reach the
 * caller only through the ISessionListener passed to each open call. The overloads without a
 * location leave the choice of location to the implementation.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.security.ISecurityProvider;

import java.io.IOException;
import java.util.Map;

/**
 * Opens sessions: a local session listens at a location and hands each session that connects to its listener; a
 * remote session connects to a location. Each listener hears sessionCreated, sessionReady and, at the end,
 * sessionEnded.
 */
public interface IMessageProvider {

    void setSecurityProvider(ISecurityProvider securityProvider);

    ISecurityProvider getSecurityProvider();

    int getInboundMessageBufferSize();

    void setInboundMessageBufferSize(int inboundMessageBufferSize);

    void setOutboundMessageBufferSize(int outboundMessageBufferSize);

    void setOutboundDequeueSize(int outboundDequeueSize);

    void start();

    void stop();

    void openLocalSession(ISessionListener listener) throws IOException;

    void openLocalSession(ISessionListener listener, ILocation location) throws IOException;

    /**
     * Returns Object, so what comes back depends on the implementation; callers cast it only with
     * that knowledge.
     */
    Object openRemoteSession(ISessionListener listener) throws IOException;

    Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException;

    /**
     * The session data is put into the new session before its listener hears of it.
     */
    Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData) throws IOException;

    /**
     * The bind location, when given, is the local address the connection is made from.
     */
    Object openRemoteSession(ISessionListener listener, ILocation location, ILocation bindLocation, Map<Object, Object> sessionData)
            throws IOException;

    void closeSession(Session session);

    void removeSession(Session session);

    /**
     * Takes a location as openLocalSession does, so a local listener is named by where it listens.
     */
    void closeLocal(ILocation location);
}
