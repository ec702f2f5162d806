/*
 * Resolves a guid to a location in two steps: a lookup in the group, and otherwise a broadcast
 * PeerFindMessage followed by a timed wait on the found map. Answers arrive through found, which
 * LocatorAgent calls; it fills in the pending entry and wakes the waiters. The locator also lists
 * connected peers that can serve as rendezvous points.
 */
package com.renrilin.peer;

import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.PeerFindMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds where a peer can be reached, asking the connected peers when the group does not know it.
 */
final class PeerLocator {

    private final Peer peer;

    private final long timeout;

    /**
     * The finds in progress by guid, each with its answer once one came (null until then).
     */
    private final Map<Long, PeerLocation> found = new HashMap<Long, PeerLocation>();

    PeerLocator(Peer peer, long timeout) {
        this.peer = peer;
        this.timeout = timeout;
    }

    /**
     * The location from the peer group when it holds the peer; otherwise the first answer of the
     * connected peers within the timeout.
     */
    PeerLocation find(long uid) throws PeerException {
        // A known peer's location is returned whether or not that peer is connected.
        RemotePeer known = peer.getPeerGroup().getPeer(uid);
        if (known != null) {
            return known.getLocation();
        }
        synchronized (found) {
            // The entry is registered before the broadcast, so an answer that arrives quickly is
            // not dropped by found.
            found.put(uid, null);
        }
        peer.getPeerGroup().broadcastMessage(new PeerFindMessage(uid));
        long end = System.currentTimeMillis() + timeout;
        synchronized (found) {
            long wait;
            // The loop survives spurious wakeups and answers for other guids by recomputing the
            // remaining time; with a timeout of 5000, a wake at 1200ms waits 3800ms more.
            while (found.get(uid) == null && (wait = end - System.currentTimeMillis()) > 0) {
                try {
                    found.wait(wait);
                } catch (InterruptedException e) {
                    // The interrupt status is restored, and the find ends as if it had timed out.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // The entry is removed in every case, so a late answer no longer matches and found
            // ignores it.
            PeerLocation location = found.remove(uid);
            if (location == null) {
                throw new PeerException("Unable to find peer " + uid + " within " + timeout + "ms");
            }
            return location;
        }
    }

    void found(PeerLocation location) {
        synchronized (found) {
            // Answers for guids nobody is waiting on are dropped.
            if (found.containsKey(location.getPeerId())) {
                found.put(location.getPeerId(), location);
                found.notifyAll();
            }
        }
    }

    RemotePeer[] findRendezvousPeers(long guid) {
        return findRendezvousPeers(guid, false);
    }

    /**
     * The connected peers, other than the one given, through which it may be reached; with
     * reflector, only those that run a reflector.
     */
    RemotePeer[] findRendezvousPeers(long guid, boolean reflector) {
        List<RemotePeer> result = new ArrayList<RemotePeer>();
        for (RemotePeer remotePeer : peer.getPeerGroup().getPeers()) {
            // The target itself and disconnected peers are left out.
            if (remotePeer.getGuid() != guid && remotePeer.isConnected()
                    && (!reflector || remotePeer.getReflectorLocation() != null)) {
                result.add(remotePeer);
            }
        }
        return result.toArray(new RemotePeer[result.size()]);
    }
}
