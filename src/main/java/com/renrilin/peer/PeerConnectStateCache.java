package com.renrilin.peer;

import com.renrilin.exception.DebugException;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;

import gnu.trove.map.hash.TLongLongHashMap;
import gnu.trove.map.hash.TLongShortHashMap;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Caches which super peer each client peer is connected to, and which client peers are pending discovery.
 */
final class PeerConnectStateCache
{

    public static interface Discovery
    {
        /**
         * This value is negative and outside the id range 1..32767. It can never clash with a real
         * super peer id, or with 0, which the Trove maps return for absent keys.
         */
        short NotDiscovered = Short.MIN_VALUE;
    }

    private static interface Property
    {
        String ENABLED = "c42.peerconnectcache.enabled";

        boolean ENABLED_DEFAULT = true;

        String DISCOVER_TIMEOUT = "c42.peerconnectcache.discovertimeout";

        long DISCOVER_TIMEOUT_DEFAULT = 10000L;

        String CLEAR_INTERVAL = "c42.peerconnectcache.clearinterval";

        long CLEAR_INTERVAL_DEFAULT = 604800000L;

    }

    private final class ConnectCache
    {
        /**
         * Preallocated for 10000 entries with a 0.9 load factor.
         */
        private final TLongShortHashMap cache = new TLongShortHashMap(CACHE_INIT_CAPACITY, CACHE_LOAD_FACTOR);

        synchronized void add(long guid, short id)
        {
            // The id denotes the connect state of a peer. > 0: the id of the discovered super peer;
            // Discovery.NotDiscovered: not discovered.
            cache.put(guid, id);
        }

        synchronized short getId(long guid)
        {
            return cache.get(guid);
        }

        synchronized boolean contains(long guid)
        {
            return cache.contains(guid);
        }

        synchronized void notDiscovered(long guid)
        {
            boolean exists = cache.contains(guid);
            // Only absent guids are marked. If add() recorded the client after cleanup took its
            // snapshot, the real connection wins and is kept.
            if (!exists)
            {
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(msg("cleanup(): " + "NOT DISCOVERED. guid=" + guid));
                }
                // The guid was not discovered in time; mark it as NotDiscovered so it is not discovered again
                // until the cache is cleared.
                cache.put(guid, Discovery.NotDiscovered);
            }
            else
            {
                log.info(msg("cleanup(): " + "guid now present. ignoring. guid=" + guid + ", value=" + cache.get(guid)));
            }
        }

        synchronized void clear()
        {
            cache.clear();
        }

        /**
         * Not synchronized. Used only for logging and toString, as are the other size methods.
         */
        int size()
        {
            return cache.size();
        }
    }

    /**
     * Maps guids pending discovery to the time their discovery was requested.
     */
    private final class DiscoveryCache
    {
        private final TLongLongHashMap cache = new TLongLongHashMap();

        synchronized boolean add(long guid)
        {
            // Don't need to check again if discovery is already pending.
            boolean contains = cache.contains(guid);
            // The time of the first request is kept, and repeated requests do not extend the
            // timeout.
            if (!contains)
            {
                long tz = System.currentTimeMillis();
                if (log.isLoggable(Level.FINE))
                {
                    log.fine(msg("Added guid to discover cache. guid=" + guid + ", tz=" + tz));
                }
                cache.put(guid, tz);
                // Success. We actually added the guid for the first time..so we'll need to discover it.
                return true;
            }
            return false;
        }

        synchronized long[] getGuids()
        {
            return cache.keys(new long[cache.size()]);
        }

        synchronized long getTimestamp(long guid)
        {
            return cache.get(guid);
        }

        synchronized void remove(long guid)
        {
            cache.remove(guid);
        }

        synchronized void clear()
        {
            cache.clear();
        }

        int size()
        {
            return cache.size();
        }
    }

    /**
     * Caches the Super Peer Ids.
     * <p>
     * An id is a short from 1 to 32767; the counter wraps around. Each super peer guid maps to its id, and the negated
     * id maps back to the guid.
     */
    private final class SuperPeerIdCache
    {
        private final TLongLongHashMap cache = new TLongLongHashMap();

        private short idCounter;

        /**
         * Returns the id for the given super peer guid and adds it to this cache if not already present.
         * 
         * @param guid the super peer guid
         * @return A short id.
         */
        synchronized short addPeer(long guid)
        {
            long id = cache.get(guid);
            if (id == 0) // 0: default value for non-present keys
            {
                // Add a new superPeer.
                if (idCounter == Short.MAX_VALUE)
                {
                    idCounter = 0;
                }
                id = ++idCounter; // Assumes first id is non zero.
                log.info(msg("Adding super peer. " + "guid=" + guid + ", id=" + id));
                // Reverse entries use the keys -1..-32767 in the same map as the guid keys.
                cache.put(-id, guid); // Reverse map of negative short id to guid.
                cache.put(guid, id); // Forward map of guid to positive short id.
            }
            // The cast cannot lose bits because id is within 1..32767.
            return (short) id;
        }

        /**
         * Returns the guid associated with the given id or 0 if none.
         */
        synchronized long getGuid(short id)
        {
            long guid = cache.get(-id); // Reverse map of negative short id to guid.
            return guid;
        }

        synchronized void clear()
        {
            cache.clear();
        }

        int size()
        {
            return cache.size();
        }
    }

    /**
     * Periodically expires pending discoveries and clears the whole cache once the clear interval has passed.
     */
    private final class CleanupWorker extends AWorker
    {
        public CleanupWorker()
        {
            super("PCC.CleanupWrk");
        }

        @Override
        protected void doWork() throws Throwable
        {
            cleanupExpiredDiscoveries();

            // Clear the whole cache periodically.
            long clearInterval = SystemProperties.getOptionalLong(Property.CLEAR_INTERVAL,
                    Property.CLEAR_INTERVAL_DEFAULT);
            // Intervals under one minute fall back to the default of 604800000 ms, which is seven
            // days.
            if (clearInterval < 60000L)
            {
                clearInterval = Property.CLEAR_INTERVAL_DEFAULT;
            }
            // Measured from construction or the last clear(), so the first full clear comes one
            // interval after construction.
            boolean expired = (System.currentTimeMillis() - cacheClearedTz) > clearInterval;
            if (expired)
            {
                log.info(msg("CLEARING CACHE. " + "clearInterval=" + clearInterval + ", cacheClearedTz="
                        + cacheClearedTz));
                clear();
            }
        }

        @Override
        protected void delay() throws InterruptedException
        {
            // Each cycle waits a further CLEANUP_INTERVAL (2000 ms) on this worker's monitor after
            // the base delay.
            super.delay();
            synchronized (this)
            {
                long delay = CLEANUP_INTERVAL;
                this.wait(delay);
            }
        }

        @Override
        protected boolean handleException(Throwable e)
        {
            // Catch all exceptions; don't let the worker die.
            DebugException d = new DebugException(msg("Exception in DiscoverCleanupWorker " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);
            return true;
        }
    }

    private static final Logger log = Logger.getLogger(PeerConnectStateCache.class.getName());

    private static final int CACHE_INIT_CAPACITY = 10000;

    private static final float CACHE_LOAD_FACTOR = 0.9f;

    private static final long CLEANUP_INTERVAL = 2000;

    private final ConnectCache connectCache;

    private final DiscoveryCache discoveryCache;

    private final SuperPeerIdCache superPeerCache;

    private final CleanupWorker worker;

    private long cacheClearedTz;

    PeerConnectStateCache()
    {
        connectCache = new ConnectCache();
        discoveryCache = new DiscoveryCache();
        superPeerCache = new SuperPeerIdCache();
        cacheClearedTz = System.currentTimeMillis();

        worker = new CleanupWorker();

        log.info("PCC:: PeerConnectStateCache " + "CONSTRUCTED. enabled=" + isEnabled());
    }

    boolean isEnabled()
    {
        // Read on every call, so the property can change while running. The same holds for both
        // timeouts, which the worker reads each cycle.
        boolean enabled = SystemProperties.getOptionalBoolean(Property.ENABLED, Property.ENABLED_DEFAULT);
        return enabled;
    }

    void start()
    {
        worker.start(true);
    }

    void stop()
    {
        try
        {
            worker.stop();
            // Clearing on stop releases the maps' memory. Only Errors are caught here.
            clear(); // Free up memory.
        }
        catch (Error e)
        {
            e.printStackTrace();
        }
    }

    void clear()
    {
        connectCache.clear();
        discoveryCache.clear();
        superPeerCache.clear();

        // Ids in the connect cache only mean something alongside the super peer cache, so the
        // three caches are cleared together.
        cacheClearedTz = System.currentTimeMillis();
        log.info(msg("PEER CACHE CLEARED"));
    }

    /**
     * Associates the given client guid with the given super peer guid and removes the client from pending discovery.
     */
    void add(long clientGuid, long superPeerGuid)
    {
        if (log.isLoggable(Level.FINER))
        {
            log.finer(msg("Remote peer added. " + "clientGuid=" + clientGuid + ", superPeerGuid=" + superPeerGuid));
        }

        short id = superPeerCache.addPeer(superPeerGuid);
        connectCache.add(clientGuid, id);

        // Removing the pending entry keeps cleanup from later marking this client as not
        // discovered.
        discoveryCache.remove(clientGuid);
    }

    long getSuperPeerGuidForClient(long clientGuid)
    {
        long superPeerGuid = -1;

        short id = connectCache.getId(clientGuid);
        // There are three results. When discovered, it is the super peer guid, or 0 if that id has
        // no reverse entry. When marked not discovered, it is Short.MIN_VALUE (-32768). When the
        // client is absent (getId returned 0), it is -1.
        if (id > 0)
        {
            // Discovered.
            superPeerGuid = superPeerCache.getGuid(id);
        }
        else if (id == Discovery.NotDiscovered)
        {
            // Marked as not discovered.
            return Discovery.NotDiscovered;
        }

        return superPeerGuid;
    }

    boolean discover(long clientGuid)
    {
        boolean ok = false;
        // True only when the client is not connected, not marked not discovered and not already
        // pending. A caller therefore starts at most one discovery per guid until it expires or
        // the cache is cleared.
        if (!connectCache.contains(clientGuid))
        {
            ok = discoveryCache.add(clientGuid);
        }

        if (log.isLoggable(Level.FINER))
        {
            log.finer(msg("Discover requested. " + "ok=" + ok + ", clientGuid=" + clientGuid));
        }

        return ok;
    }

    void log()
    {
        log.config("PCC.connectCache.size=" + connectCache.size());
        log.config("PCC.discoveryCache.size=" + discoveryCache.size());
        log.config("PCC.superPeerCache.size=" + superPeerCache.size());
    }

    private String msg(String m)
    {
        return "PCC:: " + m + "; " + this;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("PeerConnectStateCache");
        buffer.append("[");
        buffer.append("connectCache.size = ").append(connectCache.size());
        buffer.append(", discoveryCache.size = ").append(discoveryCache.size());
        buffer.append(", superPeerCache.size = ").append(superPeerCache.size());
        buffer.append(", cacheClearedTz = ").append(cacheClearedTz);
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Removes from the discovery cache any guid whose discovery timed out, and marks it as NotDiscovered in the
     * connect cache.
     */
    private void cleanupExpiredDiscoveries() throws Exception
    {
        long discoverTimeout = SystemProperties.getOptionalLong(Property.DISCOVER_TIMEOUT,
                Property.DISCOVER_TIMEOUT_DEFAULT);
        // A timeout below the 2000 ms cleanup interval falls back to 10000 ms. With the default, a
        // request expires at least 10 seconds after it was made and is caught on the next cleanup
        // cycle.
        if (discoverTimeout < CLEANUP_INTERVAL)
        {
            discoverTimeout = Property.DISCOVER_TIMEOUT_DEFAULT;
        }
        long now = System.currentTimeMillis();
        long[] guids = discoveryCache.getGuids();
        for (int i = 0; i < guids.length; i++)
        {
            long guid = guids[i];
            // The snapshot is read outside the lock. A guid removed in the meantime reads
            // timestamp 0 and counts as expired, and notDiscovered then ignores it if add() had
            // already recorded it.
            long timestamp = discoveryCache.getTimestamp(guid);
            boolean expired = (now - timestamp) > discoverTimeout;
            if (expired)
            {
                connectCache.notDiscovered(guid);
                discoveryCache.remove(guid);
            }
        }
    }

}
