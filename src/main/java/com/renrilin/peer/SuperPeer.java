/*
 * Routes messages between super peers on behalf of one joined local peer, the target. Outgoing
 * relay, proxy and locate messages go through sendDirectOrBroadcast, which asks peerCache which
 * super peer serves a client guid and then sends direct, skips, or broadcasts while starting
 * discovery. The inner SuperPeerAgent handles incoming super peer messages: it hands payloads to
 * the target's connected peers, publishes events on the target, answers locate and discover
 * requests, and fills peerCache from authorized and discovered replies. Two CacheStats instances
 * count each routing outcome, and logStats resets the interval one. joinPeer must run before
 * messages arrive, because the handlers dereference target without a null check.
 */
package com.renrilin.peer;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.BroadcastMessageEvent;
import com.renrilin.peer.event.ProxyMessageEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.KeepAliveMessage;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.peer.message.PeerAuthorizedMessage;
import com.renrilin.peer.message.PeerBroadcastMessage;
import com.renrilin.peer.message.PeerDiscoverMessage;
import com.renrilin.peer.message.PeerDiscoveredMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerLocateMessage;
import com.renrilin.peer.message.PeerProxyMessage;
import com.renrilin.peer.message.PeerRelayMessage;
import com.renrilin.peer.message.SuperPeerMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent set is fixed at the three added in initAgents, and instances are created only from
 * within this package.
 */
public final class SuperPeer extends Peer {
    
    private static final Logger log = Logger.getLogger(SuperPeer.class.getName());
    
    /**
     * Kept apart from the guid inherited from Peer; the shown code only returns it and writes it
     * to logs and toString.
     */
    private final long superPeerId;
    
    /**
     * Null until joinPeer; startUpAgents and tearDownAgents check for null, but the SuperPeerAgent
     * handlers do not.
     */
    private Peer target;
    
    /**
     * Maps a client guid to the guid of the super peer it is attached to. It is started in the
     * constructor and stopped in close.
     */
    private final PeerConnectStateCache peerCache;
    
    /**
     * Cumulative counters that are never cleared, unlike the interval counters, which logStats
     * zeroes after each report.
     */
    private final CacheStats totalCacheStats = new CacheStats();
    private final CacheStats intervalCacheStats = new CacheStats();
    
    SuperPeer(long superPeerId, PeerLocation location, IMessageProvider provider) {
        super("SuperPeerGroup", location, provider);
        this.superPeerId = superPeerId;
        this.peerCache = new PeerConnectStateCache();
        this.peerCache.start();
        log.info("SuperPeer::CONSTRUCTED. superPeerId=" + superPeerId);
    }
    
    @Override
    public void close() {
        // The base peer is closed first, so the cache keeps running until the base close returns.
        super.close();
        this.peerCache.stop();
    }

    public long getSuperPeerId() {
        return superPeerId;
    }

    public Peer getJoinedPeer() {
        return target;
    }

    @Override
    protected void initAgents() {
        try {
            super.addAgent(new IdentifierAgent(this));
            super.addAgent(new LocatorAgent(this));
            // SuperPeerAgent is an inner class, so its handlers share this instance's target and
            // peerCache.
            super.addAgent(new SuperPeerAgent());
        } catch (AgentExistsException e) {
            // Each agent here is a distinct new instance, so the exception is only logged.
            log.warning("SuperPeer::Duplicate agent found in Peer constructor - impossible!");
        }
    }

    @Override
    public void addAgent(IPeerAgent agent) throws AgentExistsException {
        // Throwing here limits the agent set to what initAgents adds through super.addAgent.
        throw new UnsupportedOperationException("SuperPeer cannot get additional agents! agent=" + agent);
    }

    
    @Override
    void startUpAgents(Session session) {
        // The target's agents start before this peer's own and are torn down after them, so the
        // two sequences mirror each other.
        if (target != null) {
            target.startUpAgents(session);
        }
        super.startUpAgents(session);
    }

    @Override
    void tearDownAgents(Session session) {
        super.tearDownAgents(session);
        if (target != null) {
            target.tearDownAgents(session);
        }
    }

    public void joinPeer(Peer targetPeer) {
        // Links both directions; a second call replaces target, but the earlier peer keeps its
        // reference to this super peer.
        this.target = targetPeer;
        targetPeer.setSuperPeer(this);
    }

    /**
     * Sends direct when uid is another super peer in this group; otherwise the message is wrapped
     * for relay to the client's super peer. Returns true on both paths, and a PeerException from
     * either path propagates.
     */
    @Override
    public boolean sendMessage(long uid, IMessage message) throws PeerException {
        RemotePeer peer = getPeerGroup().getPeer(uid);
        if (peer != null) {
            peer.sendMessage(message);
        } else {
            relayMessage(uid,message);
        }
        return true;
    }
    
    /**
     * Every super peer in the group receives this, and each records guid against this super peer's
     * guid in its own cache (see the PeerAuthorizedMessage handler).
     */
    public void peerAuthorized(long guid) throws PeerException {
        if (finer()) {
            log.finer("SuperPeer::BROADCASTING PEER AUTHORIZED. guid=" + guid + ", #peers=" + getPeerGroup().size());
        }
        PeerAuthorizedMessage ppm = new PeerAuthorizedMessage(guid);
        getPeerGroup().broadcastMessage(ppm);
    }

    /**
     * The receiving super peer unwraps the message and sends it to its target's connected peer
     * with that uid.
     */
    private void relayMessage(long uid,IMessage message) throws PeerException {
        PeerRelayMessage prm = new PeerRelayMessage(uid,getGuid(),message);
        sendDirectOrBroadcast(uid,prm);
    }

    /**
     * The receiving super peer publishes a ProxyMessageEvent on its own target instead of sending
     * to a single peer.
     */
    public void proxyMessage(long uid,IMessage message) throws PeerException {
        PeerProxyMessage ppm = new PeerProxyMessage(uid,getGuid(),message);
        sendDirectOrBroadcast(uid,ppm);
    }

    /**
     * Always broadcasts without consulting the cache, and counts one broadcast.
     */
    public void broadcastMessage(IMessage message) throws PeerException {
        PeerBroadcastMessage ppm = new PeerBroadcastMessage(getGuid(),message);
        broadcast(ppm);
        totalCacheStats.numBroadcasts++;
        intervalCacheStats.numBroadcasts++;
    }

    /**
     * The super peer that holds peerToFindId answers the sender with a relay addressed to
     * requestingPeerId that carries a PeerFoundMessage.
     */
    public void locatePeer(long peerToFindId, long requestingPeerId) throws PeerException {
        PeerLocateMessage m = new PeerLocateMessage(peerToFindId, getGuid(), requestingPeerId);
        sendDirectOrBroadcast(peerToFindId, m);
    }

    /**
     * Chooses a route from the cache. Example: uid 42 is unknown, so the lookup is neither
     * positive nor the not-discovered marker. discover(42) succeeds, a PeerDiscoverMessage and the
     * message itself are broadcast, and a later PeerDiscoveredMessage from super peer 7 caches
     * 42→7. The next send to 42 then goes direct to 7.
     */
    private void sendDirectOrBroadcast(long uid, IMessage message) throws PeerException {
        boolean enabled = peerCache.isEnabled();
        
        // With the cache disabled, every message is broadcast and counted only as a broadcast.
        if (!enabled) {
            broadcast(message);
            totalCacheStats.numBroadcasts++;
            intervalCacheStats.numBroadcasts++;
            return;
        } 
        
        long superPeerGuidForClient = peerCache.getSuperPeerGuidForClient(uid);
        
        if (superPeerGuidForClient > 0) {
            
            RemotePeer peer = getPeerGroup().getPeer(superPeerGuidForClient);
            
            if (finer()) {
                log.finer("SuperPeer::SENDING DIRECT. guid=" + uid + ", superPeerGuid=" + superPeerGuidForClient + ", isConnected=" + (peer != null ? peer.isConnected() : "NULL"));
            }
            
            // If the cached super peer is missing or disconnected, the message is not sent and no
            // broadcast follows; only numDirectNotConnected records it.
            if (peer != null && peer.isConnected()) {
                peer.sendMessage(message);
                totalCacheStats.numDirect++;
                intervalCacheStats.numDirect++;
            } else {
                totalCacheStats.numDirectNotConnected++;
                intervalCacheStats.numDirectNotConnected++;
            }
        } else if (superPeerGuidForClient == -32768L) {
            // the cache marks this client as not discovered
                
            if (finer()) {
                log.finer("SuperPeer::Peer not discovered, SKIPPING. guid=" + uid + ", " + message );
            }
            
            // In this case the message is not sent at all.
            totalCacheStats.numNotDiscovered++;
            intervalCacheStats.numNotDiscovered++;
                
        } else {
            
            // discover's result decides only whether a new discovery request goes out. The message
            // is broadcast either way, so delivery does not wait for discovery.
            boolean ok = peerCache.discover(uid);
            if (ok) {
                broadcast(new PeerDiscoverMessage(uid));
                
                totalCacheStats.numDiscoverRequests++;
                intervalCacheStats.numDiscoverRequests++;
            }
            
            broadcast(message);
            
            totalCacheStats.numDroppedToBroadcast++;
            intervalCacheStats.numDroppedToBroadcast++;
        }
    }

    /**
     * Does not touch the counters; each caller updates the ones that apply.
     */
    private void broadcast(IMessage message) {
        if (finer()) {
            log.finer("SuperPeer::SENDING BROADCAST. #peers=" + getPeerGroup().size() + ", " + message);
        }
        getPeerGroup().broadcastMessage(message);
    }
    
    void clearPeerCache() {
        peerCache.clear();
    }
    
    /**
     * Registers one MessageReceiverProxy for SuperPeerMessage and KeepAliveMessage, with one
     * receiveMessage overload for each concrete message type.
     */
    public class SuperPeerAgent implements IPeerAgent, MessageConstants {
        
        public void startUp(Session session) throws AgentStartUpException {
            try {
                MessageReceiverProxy proxy = new MessageReceiverProxy(this);
                session.setMessageReceiver(proxy, SuperPeerMessage.class); 
                session.setMessageReceiver(proxy, KeepAliveMessage.class); 
            } catch (Throwable e) {
                // Any Throwable raised during registration is wrapped, so a failed registration
                // surfaces as an AgentStartUpException.
                throw new AgentStartUpException(getClass() + " unable receive Peer messages!", e);
            }
        }

        public void tearDown(Session session)  {}
        
        public void receiveMessage(PeerRelayMessage msg) {
            
            long targetGuid = msg.getTargetId();
            long sourceSuperPeerId = msg.getSourceId();
            
            // Looks the guid up in the target's peer group, not in this super peer's group. A peer
            // that is absent or disconnected gets nothing, and only a FINER log records the drop.
            RemotePeer peer = target.getPeerGroup().getPeer(targetGuid);
            if (peer != null  && peer.isConnected()) {
                try {
                    peer.sendMessage(msg.getMessage());
                    if (SuperPeer.finer()) {
                        log.finer("SuperPeer::RCVD RELAY message. sourceSuperPeerId=" + sourceSuperPeerId + ", targetGuid=" + targetGuid + ", " + msg.getMessage());
                    }
                } catch (PeerException e) {
                    log.log(Level.WARNING, "SuperPeer::Unable to send message " + msg, e);
                }
            } else {
                if (SuperPeer.finer()) {
                    log.finer("SuperPeer::No valid peer recipient found for guid=" + targetGuid + ", " + msg + ", " + peer);
                }
            }

        }
        
        public void receiveMessage(PeerProxyMessage msg) {
            
            if (SuperPeer.finer()) {
                log.finer("SuperPeer::RCVD PROXY message. sourceSuperPeerId=" + msg.getSourceId() + ", targetGuid=" + msg.getTargetId() + ", " + msg.getMessage());
            }

            // Proxy and broadcast payloads are not routed further here; they become events on the
            // target, with this SuperPeer as the event source.
            target.publish(new ProxyMessageEvent(SuperPeer.this,msg));
        }

        public void receiveMessage(PeerBroadcastMessage msg) {
            
            if (SuperPeer.finer()) {
                log.finer("SuperPeer::RCVD BROADCAST message. sourceSuperPeerId=" + msg.getSourceId() + ", " + msg.getMessage());
            }
            
            target.publish(new BroadcastMessageEvent(SuperPeer.this,msg));
        }
        
        public void receiveMessage(PeerLocateMessage msg) {
            
            long toFindId = msg.getToFindId();
            long requestingId = msg.getRequestingId();

            if (SuperPeer.finer()) {
                log.finer("SuperPeer::RCVD LOCATE toFindId=" + toFindId + ", requestingId=" + requestingId + ", sourceSuperPeerId=" + msg.getSourceId());
            }
            
            // Answers only when the peer is connected here; otherwise no reply is sent, and the
            // requester hears nothing.
            RemotePeer peer = target.getPeerGroup().getPeer(toFindId);
            
            // Is there a peer connected to me with this id?
            if (peer != null && peer.isConnected()) {
                
                // Find the remote peer that sent us this message (which was a super peer)
                RemotePeer remoteSuperPeer = msg.getRemotePeer();

                // Create a PeerFoundMessage to describe this peer
                PeerFoundMessage foundMsg = new PeerFoundMessage(peer.getLocation());
                try {
                    // Relay the response back to the requester
                    remoteSuperPeer.sendMessage(new PeerRelayMessage(requestingId, getGuid(), foundMsg));
                } catch (PeerException e) {
                    log.log(Level.WARNING, "SuperPeer::Unable to relay peer found message " + msg, e);
                }

            }
           
        }
        
        public void receiveMessage(KeepAliveMessage msg) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("SuperPeer::RCVD KeepAliveMessage from " + msg.getRemoteGuid());
            }
        }
        
        public void receiveMessage(PeerAuthorizedMessage msg) {
            long clientGuid = msg.getGuid();
            long sourceSuperPeerId = msg.getRemoteGuid();
            if (SuperPeer.finer()) {
                log.finer("SuperPeer::RCVD PEER AUTHORIZED clientGuid=" + clientGuid + ", sourceSuperPeerId=" + sourceSuperPeerId);
            }
            // The sender's remote guid is stored as the client's super peer, which lets later
            // sends to clientGuid go direct.
            peerCache.add(clientGuid, sourceSuperPeerId);
        }
        
        public void receiveMessage(PeerDiscoverMessage msg) {
            
            long guidToFind = msg.getGuid();
            long sourceSuperPeerId = msg.getRemoteGuid();
            
            if (SuperPeer.finer()) {
                log.finer("SuperPeer::RCVD DISCOVER guidToFind=" + guidToFind + ", sourceSuperPeerId=" + sourceSuperPeerId);
            }

            // Replies only when the guid is connected here, and then directly to the requesting
            // super peer, not by broadcast.
            RemotePeer peer = target.getPeerGroup().getPeer(guidToFind);
            
            // Is there a peer connected to me with this id?
            if (peer != null && peer.isConnected()) {
                
                try {
                    if (SuperPeer.finer()) {
                        log.finer("SuperPeer::DISCOVER. FOUND. SENDING DISCOVERED. guidToFind=" + guidToFind + ", sourceSuperPeerId=" + sourceSuperPeerId);
                    }

                    // Reply directly to the super peer requesting the discovery
                    msg.getRemotePeer().sendMessage(new PeerDiscoveredMessage(guidToFind));
                } catch (PeerException e) {
                    log.log(Level.WARNING, "SuperPeer::Unable to send discovered message " + msg, e);
                }
            }
            
        }
        
        public void receiveMessage(PeerDiscoveredMessage msg) {
            
            long clientGuid = msg.getGuid();
            long sourceSuperPeerId = msg.getRemoteGuid();

            if (SuperPeer.finer()) {
                log.finer("SuperPeer::RCVD DISCOVERED clientGuid=" + clientGuid + ", sourceSuperPeerId=" + sourceSuperPeerId);
            }
            
            // Completes discovery started in sendDirectOrBroadcast; the same add is used for
            // authorized clients.
            peerCache.add(clientGuid, sourceSuperPeerId);
            
        }
    }

    @Override
    public void log() {
        super.log();
        peerCache.log();
    }
    
    @Override
    public void logStats() {
        // Reports both counter sets and the cache, then zeroes only the interval counters, so each
        // report covers the time since the previous call.
        super.logStats();
        log.info("SuperPeer::STATS: TOTAL:" + totalCacheStats + ", INTERVAL:" + intervalCacheStats + ", " + peerCache);
        intervalCacheStats.clear();
    }

    /**
     * Callers check this before logging so the concatenated log strings are built only when FINER
     * is enabled.
     */
    private static boolean finer() {
        return log.isLoggable(Level.FINER);
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", superPeerId = ").append(this.superPeerId);
        buffer.append(", peerCache = ").append(this.peerCache);
        // Appends a closing bracket after the text from super.toString and the fields added here.
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * One field per outcome of sendDirectOrBroadcast plus broadcasts, each incremented in step on
     * the total and interval instances.
     */
    private static class CacheStats {
        
        private long numDirect;
        private long numDirectNotConnected;
        private long numDiscoverRequests;
        private long numNotDiscovered;
        private long numDroppedToBroadcast;
        private long numBroadcasts;

        private void clear() {
            this.numDirect = 0;
            this.numDirectNotConnected = 0;
            this.numDiscoverRequests = 0;
            this.numNotDiscovered = 0;
            this.numDroppedToBroadcast = 0;
            this.numBroadcasts = 0;
        }

        @Override
        public String toString() {
            return "CacheStats [numDirect=" + numDirect + ", numDirectNotConnected=" + numDirectNotConnected
                    + ", numDiscoverRequests=" + numDiscoverRequests + ", numNotDiscovered=" + numNotDiscovered
                    + ", numDroppedToBroadcast=" + numDroppedToBroadcast + ", numBroadcasts=" + numBroadcasts + "]";
        }
        
    }
}
