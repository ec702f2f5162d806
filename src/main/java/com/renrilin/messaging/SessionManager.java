/*
 * Indexes open sessions by session id in a concurrent map that callers on any thread may update.
 */
package com.renrilin.messaging;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open sessions of a network layer, by session id.
 */
public class SessionManager {

    private final Map<Long, ISession> sessions = new ConcurrentHashMap<>();

    public void addSession(ISession session) {
        // A second session with the same id replaces the first in the map.
        sessions.put(session.getSessionId(), session);
    }

    public void removeSession(ISession session) {
        // Removes the entry only while the id still maps to this same object, so removing a stale
        // session never evicts a newer one with the same id.
        sessions.remove(session.getSessionId(), session);
    }

    public ISession getSession(long sessionId) {
        return sessions.get(sessionId);
    }

    public List<ISession> getSessions() {
        // Returns a copy, so later additions and removals do not change the list already returned.
        return new ArrayList<>(sessions.values());
    }
}
