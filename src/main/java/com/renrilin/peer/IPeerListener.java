/*
 * Declares one handler per peer lifecycle event. PeerGroup publishes ConnectedEvent and JoinEvent
 * together when a session joins, and DisconnectedEvent when an ended session is detached from its
 * remote peer.
 */
package com.renrilin.peer;

import com.renrilin.peer.event.ConnectedEvent;
import com.renrilin.peer.event.ConnectingEvent;
import com.renrilin.peer.event.DisconnectedEvent;
import com.renrilin.peer.event.JoinEvent;

/**
 * Handles the events a Peer publishes about its remote peers. Registered with the peer through a
 * com.renrilin.event.Listener, which calls the handleEvent that takes the event's type.
 */
public interface IPeerListener {

    void handleEvent(ConnectingEvent event);

    void handleEvent(ConnectedEvent event);

    void handleEvent(JoinEvent event);

    void handleEvent(DisconnectedEvent event);
}
