/*
 * Peer combines an event publisher, a peer group, a locator, a reflector, a list of agents and a
 * background work queue, creating them in that order in the constructor. Direct sends go to a
 * remote peer already known to the peer group and fall back to the super peer when it has been
 * set. Proxy, broadcast, authorization and cache-clear calls do nothing until setSuperPeer has
 * supplied one. close shuts the components down, and the identity location falls back to the peer
 * group's bound location when none has been set.
 */
package com.renrilin.peer;

import com.renrilin.event.IListener;
import com.renrilin.event.QueuePublisher;
import com.renrilin.messaging.ASessionWork;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.Session;
import com.renrilin.peer.event.PeerEvent;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.message.MessageConstants;
import com.renrilin.queue.BackgroundWorkQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Represents a Peer. Provides p2p services built on top of the messaging framework.
 */
public class Peer implements MessageConstants
{

    /**
     * System property keys that size the background work queue built in the constructor.
     */
    static interface Property
    {
        String IDENTIFIER_NUM_WORKERS = "c42.peer.identifier.numWorkers";

        String IDENTIFIER_MAX_WORKERS = "c42.peer.identifier.maxWorkers";
    }

    /**
     * Base type for session work that enqueueWork accepts, so only peer work reaches the peer's
     * worker threads.
     */
    static abstract class APeerWork extends ASessionWork
    {
        public APeerWork(String workName, Session session)
        {
            super(workName, session);
        }
    }

    private static final String DEFAULT_PEER_GROUP = "DefaultGroup";

    private static final Logger log = Logger.getLogger(Peer.class.getName());

    private final QueuePublisher publisher;

    private final PeerGroup peerGroup;

    private SuperPeer superPeer;

    private final PeerLocator locator;

    private final PeerAgentList agentList;

    private final Reflector reflector;

    private PeerLocation identityLocation;

    private final BackgroundWorkQueue workQueue;

    Peer(PeerLocation defaultLocation, IMessageProvider defaultProvider)
    {
        this(DEFAULT_PEER_GROUP, defaultLocation, defaultProvider);
    }

    Peer(String name, PeerLocation defaultLocation, IMessageProvider defaultProvider)
    {
        // Create the publisher.
        publisher = new QueuePublisher(name);
        // Create the peer group.
        peerGroup = new PeerGroup(name, this, defaultLocation, defaultProvider);
        // The peer group is given this peer and started while locator, reflector, agentList and
        // workQueue have not been assigned yet, so they are still null at this point.
        peerGroup.start();

        // Create the locator.
        locator = new PeerLocator(this, 2000L);

        // Create the reflector.
        reflector = new Reflector("Peer-Reflector");

        // Create the list of agents for this peer.
        agentList = new PeerAgentList();
        // initAgents is protected and is called from the constructor, so an override runs before
        // workQueue is assigned.
        initAgents();

        // Create the work queue for find request
        int numWorkers = SystemProperties.getOptionalInt(Property.IDENTIFIER_NUM_WORKERS, 1);
        int maxWorkers = SystemProperties.getOptionalInt(Property.IDENTIFIER_MAX_WORKERS, 2);
        workQueue = new BackgroundWorkQueue(name, numWorkers);
        workQueue.setMaxWorkers(maxWorkers);
        workQueue.setLevel(Level.FINE);
    }

    void enqueueWork(APeerWork work)
    {
        // The work runs later on one of the queue's worker threads, not on the caller's thread.
        workQueue.enqueue(work);
    }

    protected void initAgents()
    {
        // The agent list was created just before this call, so it holds no other agents here. A
        // duplicate is logged as a warning instead of being thrown, so construction still
        // completes.
        try
        {
            addAgent(new IdentifierAgent(this));
            addAgent(new LocatorAgent(this));
            addAgent(new NATAgent(this));
        }
        catch (AgentExistsException e)
        {
            log.warning("Duplicate agent found in Peer constructor - impossible!");
        }
    }

    SuperPeer getSuperPeer()
    {
        return superPeer;
    }

    public void close()
    {
        // Shutdown follows the same order as construction: publisher, then reflector, then peer
        // group, then work queue.
        publisher.close();
        reflector.stop();
        peerGroup.stop();
        workQueue.close();
    }

    PeerLocator getPeerLocator()
    {
        return locator;
    }

    PeerConnector getConnector()
    {
        // The connector is taken from the peer group on each call, not cached in this class.
        return getPeerGroup().getConnector();
    }

    void tearDownAgents(Session session)
    {
        agentList.tearDownAgents(session);
    }

    void startUpAgents(Session session)
    {
        agentList.startUpAgents(session);
    }

    void setSuperPeer(SuperPeer superPeer)
    {
        this.superPeer = superPeer;
    }

    /**
     * The field is final and assigned in the constructor, so this synchronized getter always
     * returns the same reflector.
     */
    synchronized Reflector getReflector()
    {
        return reflector;
    }

    public long getGuid()
    {
        // The guid is read from the peer group's bound location on each call, so it follows
        // whatever location the group currently reports.
        return peerGroup.getLocation().getPeerId();
    }

    /**
     * Returns the identity location if one was set, otherwise the locally bound location.
     */
    public PeerLocation getIdentityLocation()
    {
        return identityLocation != null ? identityLocation : getLocation();
    }

    public void setIdentityLocation(PeerLocation identityLocation)
    {
        this.identityLocation = identityLocation;
    }

    public PeerLocation find(long uid) throws PeerException
    {
        return locator.find(uid);
    }

    public boolean sendMessage(long uid, IMessage message) throws PeerException
    {
        // Returns true when the message was handed to either route, even if delivery later fails.
        // It returns false only when the target is not in the peer group and no super peer is set.
        boolean sent = false;
        // Try and find the peer in the peer group.
        RemotePeer target = getPeerGroup().getPeer(uid);
        if (target != null)
        {
            target.sendMessage(message);
            sent = true;
        }
        else if (superPeer != null)
        {
            // Otherwise route the message through the super peer.
            superPeer.sendMessage(uid, message);
            sent = true;
        }
        return sent;
    }

    /**
     * Sends the message as a proxy message via the super peer, if there is one.
     */
    public void sendProxyMessage(long uid, IMessage message) throws PeerException
    {
        // Without a super peer the message is silently dropped and no exception is raised.
        if (superPeer != null)
        {
            superPeer.proxyMessage(uid, message);
        }
    }

    public void sendBroadcastMessage(IMessage message) throws PeerException
    {
        if (superPeer != null)
        {
            superPeer.broadcastMessage(message);
        }
    }

    public void sendPeerAuthorizedMessage(long guid) throws PeerException
    {
        if (superPeer != null)
        {
            superPeer.peerAuthorized(guid);
        }
    }

    public void clearSuperPeerCache()
    {
        if (superPeer != null)
        {
            superPeer.clearPeerCache();
        }
    }

    public PeerLocation getLocation()
    {
        return getPeerGroup().getLocation();
    }

    public void addAgent(IPeerAgent agent) throws AgentExistsException
    {
        agentList.addAgent(agent);
    }

    public void removeAgent(IPeerAgent agent)
    {
        agentList.removeAgent(agent);
    }

    public void listen() throws PeerException
    {
        peerGroup.listen();
    }

    public void listen(PeerLocation location) throws PeerException
    {
        peerGroup.listen(location);
    }

    public boolean cancelListen()
    {
        return peerGroup.cancelListen();
    }

    public void startReflector(InetSocketAddress address)
    {
        startReflector(address, null);
    }

    public void startReflector(InetSocketAddress address, Location externalLocation)
    {
        try
        {
            // Either argument may be null, and each step is skipped on its own, so a call with
            // only an external location configures the reflector without starting a listener.
            if (externalLocation != null)
            {
                reflector.setExternalLocation(externalLocation);
                log.info(this + " Set reflector externalLocation to " + externalLocation);
            }
            if (address != null)
            {
                // The external location is set before listening starts, so it is already in place
                // once the listener is running.
                reflector.listen(address);
                log.info(this + " Started reflector services on " + address);
            }
        }
        catch (IOException e)
        {
            // An IOException is logged and not rethrown, so callers cannot tell from the return
            // whether the reflector is listening.
            log.warning("Unable to start reflector service! " + e);
        }
    }

    public IListener addListener(IListener listener, Class<?> eventClassType)
    {
        publisher.addListener(listener, eventClassType);
        // The same listener is returned so a caller can keep it for a later removeListener call.
        return listener;
    }

    public void removeListener(IListener listener)
    {
        publisher.removeListener(listener);
    }

    public void publish(PeerEvent event)
    {
        publisher.send(event);
    }

    public PeerGroup getPeerGroup()
    {
        return peerGroup;
    }

    public RemotePeer[] findRendezvousPeers(RemotePeer remote)
    {
        // Both rendezvous lookups go through the locator using only the remote peer's guid. The
        // reflector variant passes an extra true argument.
        return locator.findRendezvousPeers(remote.getGuid());
    }

    public RemotePeer[] findReflectorRendezvousPeers(RemotePeer remote)
    {
        return locator.findRendezvousPeers(remote.getGuid(), true);
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass()));
        buffer.append("@").append(hashCode());
        // The location is appended directly after the hash code with no separator.
        buffer.append(peerGroup.getLocation());
        if (identityLocation != null)
        {
            buffer.append(", identityLocation").append(identityLocation);
        }
        return buffer.toString();
    }

    //
    // Debug Methods.
    //

    public void log()
    {
        // The peer's own location is logged first, then the peer group's details, then the super
        // peer's when one is set.
        log.config("Peer.location=" + peerGroup.getLocation());
        getPeerGroup().log();
        if (superPeer != null)
        {
            superPeer.log();
        }
    }

    public void logStats()
    {
        if (superPeer != null)
        {
            superPeer.logStats();
        }
    }

    public PeerGroup getSuperPeerGroup()
    {
        // Returns null while no super peer has been set.
        if (superPeer != null)
        {
            return superPeer.getPeerGroup();
        }
        return null;
    }

}
