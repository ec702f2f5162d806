/*
 * Runs one daemon thread that loops while running. Each pass takes a snapshot of the group's
 * peers, connects those that are due at the pass time, sends keep-alives to the rest, and then
 * waits up to PASS_INTERVAL. wakeup and stop notify the same monitor to cut that wait short. The
 * woken flag keeps a wakeup that arrives during a pass from being lost.
 */
package com.renrilin.peer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The thread that opens the sessions of a PeerGroup: at each pass it connects to the peers that are
 * due (asked for, or disconnected past their retry time) and sends keep-alives on quiet sessions.
 */
final class PeerConnector implements Runnable {

    private static final Logger log = Logger.getLogger(PeerConnector.class.getName());

    /**
     * Time between passes when nobody wakes the connector.
     */
    private static final long PASS_INTERVAL = 10000L;

    /**
     * This interval is handed to each peer's keepAlive together with the pass time.
     */
    private static final long KEEP_ALIVE_INTERVAL = 60000L;

    private final String name;

    private final PeerGroup group;

    private Thread thread;

    private boolean running;

    /**
     * Set by wakeup; it makes the next wait be skipped once, and is cleared after that check.
     */
    private boolean woken;

    PeerConnector(String name, PeerGroup group) {
        this.name = name;
        this.group = group;
    }

    synchronized void start() {
        // A second start while a thread exists does nothing.
        if (thread != null) {
            return;
        }
        running = true;
        thread = new Thread(this, "PeerConnector-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        running = false;
        notifyAll();
        thread = null;
    }

    synchronized void wakeup() {
        woken = true;
        notifyAll();
    }

    public void run() {
        while (isRunning()) {
            try {
                long now = System.currentTimeMillis();
                for (RemotePeer remotePeer : group.getPeers()) {
                    // Checked for each peer, so stop takes effect in the middle of a pass.
                    if (!isRunning()) {
                        break;
                    }
                    try {
                        if (remotePeer.isDueToConnect(now)) {
                            remotePeer.connect();
                        } else {
                            remotePeer.keepAlive(now, KEEP_ALIVE_INTERVAL);
                        }
                    } catch (RuntimeException e) {
                        log.log(Level.WARNING, "PeerConnector " + name + " exception, " + e, e);
                    }
                }
                synchronized (this) {
                    if (!woken && running) {
                        wait(PASS_INTERVAL);
                    }
                    woken = false;
                }
            } catch (InterruptedException e) {
                // An interrupt ends the thread; any other throwable is logged and the loop goes
                // on.
                break;
            } catch (Throwable t) {
                log.log(Level.WARNING, "PeerConnector " + name + " exception, " + t, t);
            }
        }
        log.fine("PeerConnector " + name + " stopped.");
    }

    private synchronized boolean isRunning() {
        return running;
    }
}
