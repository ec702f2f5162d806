/*
 * Connects two sessions inside one process without a network. openLocalSession registers the
 * single listener for the local side. Each openRemoteSession then builds a local and a remote
 * Session joined by a pair of DirectMessageSender objects. openRemoteSession fails unless a local
 * listener is present, so the local side must be opened first; closeLocal clears the listener so
 * another can be registered. Buffer and security settings throw UnsupportedOperationException, and
 * start, stop, closeSession and removeSession do nothing.
 */
package com.renrilin.messaging.direct;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.security.ISecurityProvider;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.util.Map;

public class DirectMessageProvider implements IMessageProvider {

    private ISessionListener localSessionListener;

    public void setSecurityProvider(ISecurityProvider sp) {
        throw new UnsupportedOperationException("DirectMessageProvider does not support setSecurityProvider()!");
    }

    public ISecurityProvider getSecurityProvider() {
        return null;
    }

    public int getInboundMessageBufferSize() {
        throw new UnsupportedOperationException("DirectMessageProvider does not support getInboundMessageBufferSize()!");
    }

    public void setInboundMessageBufferSize(int inboundMessageBufferSize) {
        throw new UnsupportedOperationException("DirectMessageProvider does not support setInboundMessageBufferSize()!");
    }

    public void setOutboundMessageBufferSize(int outboundMessageBufferSize) {
        throw new UnsupportedOperationException("DirectMessageProvider does not support setOutboundMessageBufferSize()!");
    }

    public void setOutboundDequeueSize(int outboundDequeueSize) {
        throw new UnsupportedOperationException("DirectMessageProvider does not support setOutboundDequeueSize()!");
    }

    public void start() {
        // do nothing!
    }

    public void stop() {
        // do nothing!
    }

    public synchronized void openLocalSession(ISessionListener listener) throws IOException {
        openLocalSession(listener, null);
    }

    /**
     * Only one local listener is held; a second call throws IOException until closeLocal clears
     * it.
     */
    public synchronized void openLocalSession(ISessionListener listener, ILocation location) throws IOException {
        if (localSessionListener == null) {
            localSessionListener = listener;
        } else {
            throw new IOException("Local ISessionListener already exists! localSessionListener=" + localSessionListener + ", listener=" + listener);
        }
    }

    public Object openRemoteSession(ISessionListener listener) throws IOException {
        return openRemoteSession(listener, null);
    }

    public Object openRemoteSession(ISessionListener listener, ILocation location) throws IOException {
        return openRemoteSession(listener, location, null);

    }

    public Object openRemoteSession(ISessionListener listener, ILocation location, Map<Object, Object> sessionData) throws IOException {
        return openRemoteSession(listener, location, null, sessionData);
    }

    public Object openRemoteSession(ISessionListener remoteListener, ILocation location, ILocation bindLocation, Map<Object, Object> sessionData) throws IOException {
        // Each call reuses the one local listener, so several remote sessions can share it, each
        // paired with its own local Session.
        if (localSessionListener == null) {
            throw new IOException("Local ISessionListener MISSING when trying to open 'remote' session! remoteListener=" + remoteListener);
        }

        // use an opposing pair of 'wired' session senders
        DirectMessageSender localSender = new DirectMessageSender();
        DirectMessageSender remoteSender = new DirectMessageSender();

        // generate opposing session objects
        Session localSession = newSession(localSender, localSessionListener);
        Session remoteSession = newSession(remoteSender, remoteListener);

        // lets wire up the sessions for recieving internal data
        localSender.setSession(remoteSession);
        remoteSender.setSession(localSession);

        // inform session listeners of new session available
        localSessionListener.sessionCreated(localSession);
        remoteListener.sessionCreated(remoteSession);
        localSessionListener.sessionReady(localSession);
        remoteListener.sessionReady(remoteSession);

        // return remote session to client
        return remoteSession;
    }

    private final Session newSession(DirectMessageSender sender, ISessionListener listener) {
        // setDirect makes the session print DIRECT instead of its locations, and
        // setMessageProvider lets Session.close reach closeSession here instead of only logging a
        // warning.
        Session session = new Session(UniqueId.generateId(), sender, listener);
        session.setDirect(true);
        session.setMessageProvider(this);
        return session;
    }

    /**
     * A closing Session closes its DirectMessageSender, which clears the queue and closes the
     * peer.
     */
    public void closeSession(Session session) {
        // do nothing
    }

    public void removeSession(Session session) {
        // do nothing
    }

    /**
     * Clears the listener whatever the location, so openLocalSession can succeed again; sessions
     * already created keep their own listener references.
     */
    public void closeLocal(ILocation location) {
        localSessionListener = null;
    }

}
