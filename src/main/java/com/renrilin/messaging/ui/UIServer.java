/*
 * Tracks UI client sessions in a list that UISession's callbacks keep current:
 * inboundSessionCreated adds a session and sessionEnded removes it. Every query and send works on
 * a copy taken under the lock, so network calls happen without holding it. A session may close
 * between the copy and its use, and send then skips it. Routing reads two session attributes, the
 * app code and the message type class, which this class never sets.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.IResponseMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Server end of UI messaging. It listens at its location for UI clients and keeps their sessions. A broadcast goes
 * to each client whose message type, set when it connected, the message is an instance of; a response goes back on
 * the session of its request.
 */
public class UIServer extends UISession {

    private static final Logger log = Logger.getLogger(UIServer.class.getName());

    /**
     * Guarded by its own monitor. A session that was removed, or never added, is not reached by
     * any query or send.
     */
    private final List<Session> sessions = new ArrayList<Session>();

    public UIServer(IMessageProvider provider, IServerReceiver receiver, ILocation location) {
        super(provider, receiver, location);
    }

    @Override
    public void start() throws IOException {
        super.start();
    }

    @Override
    protected void inboundSessionCreated(Session session) {
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    @Override
    protected void sessionEnded(Session session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    private List<Session> getSessions() {
        synchronized (sessions) {
            // The copy is made under the lock, so iteration never sees concurrent adds or removes.
            return new ArrayList<Session>(sessions);
        }
    }

    /**
     * True while any client session is open.
     */
    public boolean isSession() {
        // Closed sessions still in the list are skipped, so the answer depends on session state
        // and not on the list size.
        for (Session session : getSessions()) {
            if (!session.isClosed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a client that gave this app code has an open session.
     */
    public boolean isConnected(String appCode) {
        for (Session session : getSessions()) {
            // appCode must not be null because equals is called on it; a session without an app
            // code never matches.
            if (!session.isClosed() && appCode.equals(session.get(Property.APP_CODE))) {
                return true;
            }
        }
        return false;
    }

    public void sendBroadcast(IMessage message) {
        for (Session session : getSessions()) {
            Class<?> messageType = (Class<?>) session.get(Property.MESSAGE_TYPE_KEY);
            // A session whose message type is not set yet gets no broadcasts. For example, a
            // client whose type is an interface gets every message that implements it.
            if (messageType != null && messageType.isInstance(message)) {
                send(session, message);
            }
        }
    }

    /**
     * Sends the message on the session of the request, or broadcasts it when there is no request.
     */
    public void sendMessage(IMessage request, IMessage message) {
        // A null request, or a request without a session, falls back to a broadcast.
        Session session = request != null ? request.getSession() : null;
        if (session != null) {
            send(session, message);
        } else {
            sendBroadcast(message);
        }
    }

    /**
     * Sends the message on the open session with this id (a UI request's session, kept as the context of a request
     * to the authority); dropped when that client has gone.
     */
    public void sendMessage(long sessionId, IMessage message) {
        for (Session session : getSessions()) {
            // The first open match in the copy gets the message and the search stops.
            if (session.getSessionId() == sessionId) {
                send(session, message);
                return;
            }
        }
        // Logged at fine level only; the caller is not told that the message was dropped.
        log.fine("UI session " + sessionId + " gone, not sent: " + message);
    }

    /**
     * The response carries the id of the request, so the client finds the context it sent the request with.
     */
    public void sendResponse(IMessage request, IResponseMessage response) {
        if (request instanceof IRequestMessage) {
            // Only request messages carry an id. Any other request leaves the response's id unset,
            // but the response still goes on the request's session.
            response.setRequestId(((IRequestMessage) request).getRequestId());
        }
        sendMessage(request, response);
    }

    private void send(Session session, IMessage message) {
        // A closed session is skipped without any log.
        if (session.isClosed()) {
            return;
        }
        try {
            session.sendMessage(message);
        } catch (MessageException e) {
            log.log(Level.WARNING, "Exception sending to UI client! - message=" + message + ", session=" + session + ", e=" + e, e);
        }
    }
}
