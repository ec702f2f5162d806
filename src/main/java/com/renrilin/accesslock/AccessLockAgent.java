/*
 * Handles no messages on a session; startUp and tearDown only log, at debug level, that the agent
 * began or ended on that session.
 */
package com.renrilin.accesslock;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.IUniversalAgent;

/**
 * The peer agent of the access lock, which UniversalModule adds to the agents the peer service starts on every peer
 * session. It handles no messages, so it registers none.
 */
public class AccessLockAgent implements IUniversalAgent {

    private static final Logger log = LoggerFactory.getLogger(AccessLockAgent.class);

    @Override
    public void startUp(Session session) {
        // The simple class name and the session fill the two placeholders of the message.
        log.debug("{} started on {}", getClass().getSimpleName(), session);
    }

    @Override
    public void tearDown(Session session) {
        log.debug("{} ended on {}", getClass().getSimpleName(), session);
    }
}
