/*
 * The contract for per-session services of a peer: startUp is called for each new session and
 * tearDown when that session ends, and each call may fail with its own exception.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

/**
 * A service added to a Peer. It is started up on every peer session as the session is created,
 * usually by registering its message receivers, and torn down when the session ends.
 */
public interface IPeerAgent {

    void startUp(Session session) throws AgentStartUpException;

    void tearDown(Session session) throws AgentTearDownException;
}
