/*
 * Background work bound to one session. Its id is the session id in decimal, so all works for the
 * same session share an id, and isValid turns false once the session closes.
 */
package com.renrilin.messaging;

import com.renrilin.queue.ABackgroundWork;

/**
 * Background work done for one session. It is named by the session's id, and it is no longer valid, so the queue
 * skips it, once the session has closed.
 */
public abstract class ASessionWork extends ABackgroundWork {

    private final Session session;

    public ASessionWork(String workName, Session session) {
        super(workName);
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    @Override
    public String getId() {
        return Long.toString(session.getSessionId());
    }

    public boolean isValid() {
        return !session.isClosed();
    }

    public int getPriority() {
        // Every session work has priority 0 unless a subclass overrides this method.
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getWorkName() + ", " + session + "]";
    }
}
