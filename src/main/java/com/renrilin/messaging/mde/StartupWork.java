/*
 * A unit of work that reports its queue's session as ready to that session's listener, when the
 * session is a Session and has a listener.
 */
package com.renrilin.messaging.mde;

import com.renrilin.messaging.ISession;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.Session;

/**
 * The first unit of a message queue: tells the session's listener that the session is ready.
 */
class StartupWork extends UnitOfWork {

    StartupWork(UnitOfWorkContext unitOfWorkContext) {
        super(unitOfWorkContext);
    }

    @Override
    void handleWork(ISession session) {
        // A session of another type, or one with no listener, makes this a no-op, so the unit
        // still counts as a success.
        ISessionListener listener = session instanceof Session ? ((Session) session).getSessionListener() : null;
        if (listener != null) {
            listener.sessionReady((Session) session);
        }
    }
}
