/*
 * Holds the agents of a peer in a list guarded by the list object's lock. Start-up and tear-down
 * loop over an array snapshot taken under that lock. Agents can therefore be added or removed
 * during a pass without changing it, and agent calls run without the lock held.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agents of a Peer, started up on each session in the order they were added and torn down in
 * the reverse order.
 */
final class PeerAgentList {

    private static final Logger log = Logger.getLogger(PeerAgentList.class.getName());

    private final List<IPeerAgent> agents = new ArrayList<IPeerAgent>();

    synchronized void addAgent(IPeerAgent agent) throws AgentExistsException {
        // This check uses equals, so adding the same agent twice is rejected rather than starting
        // it twice on each session.
        if (agents.contains(agent)) {
            throw new AgentExistsException("Agent already added, agent=" + agent);
        }
        agents.add(agent);
    }

    synchronized void removeAgent(IPeerAgent agent) {
        agents.remove(agent);
    }

    private synchronized IPeerAgent[] getAgents() {
        return agents.toArray(new IPeerAgent[agents.size()]);
    }

    /**
     * An agent that fails is logged and left off the session; the others still start.
     */
    void startUpAgents(Session session) {
        for (IPeerAgent agent : getAgents()) {
            try {
                agent.startUp(session);
            } catch (AgentStartUpException e) {
                log.log(Level.WARNING, "Unable to start up agent=" + agent + " on session=" + session + ", " + e, e);
            }
        }
    }

    void tearDownAgents(Session session) {
        IPeerAgent[] list = getAgents();
        // Teardown runs in reverse: with agents A, B, C added in that order, it runs C, then B,
        // then A.
        for (int i = list.length - 1; i >= 0; i--) {
            try {
                list[i].tearDown(session);
            } catch (AgentTearDownException e) {
                log.log(Level.WARNING, "Unable to tear down agent=" + list[i] + " on session=" + session + ", " + e, e);
            }
        }
    }
}
