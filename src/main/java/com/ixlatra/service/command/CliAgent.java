/*
 * A peer agent that, at the start and end of each session, only writes a debug line naming itself
 * and the session. It keeps no per-session state and registers no message handling.
 */
package com.ixlatra.service.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.IUniversalAgent;

/**
 * The peer agent of the typed commands, which UniversalModule adds to the agents the peer service starts on every
 * peer session (the authority's typed commands reach the service through CPCReceiver's CPCServiceCommand).
 * It handles no messages, so it registers none.
 */
public class CliAgent implements IUniversalAgent {

    private static final Logger log = LoggerFactory.getLogger(CliAgent.class);

    @Override
    public void startUp(Session session) {
        log.debug("{} started on {}", getClass().getSimpleName(), session);
    }

    @Override
    public void tearDown(Session session) {
        log.debug("{} ended on {}", getClass().getSimpleName(), session);
    }
}
