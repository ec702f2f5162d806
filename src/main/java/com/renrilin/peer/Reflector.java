/*
 * Runs a TCP accept loop on a daemon thread. For each client it writes the client's remote
 * address, as Location.getFullAddress renders it, plus a newline in UTF-8, then closes the
 * connection. listen starts the loop and first calls stop, which closes any earlier socket so the
 * earlier thread's loop ends. getLocation reads the same serverSocket under the object's lock.
 * setExternalLocation only changes what getLocation reports, not what is bound.
 */
package com.renrilin.peer;

import com.renrilin.messaging.Location;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small TCP service that tells each connecting client the address and port it sees the client
 * at ("address:port" and a newline), so a peer behind a NAT learns its public address.
 */
final class Reflector implements Runnable {

    private static final Logger log = Logger.getLogger(Reflector.class.getName());

    /**
     * Used both as the accept thread's name and in log messages.
     */
    private final String name;

    private ServerSocket serverSocket;

    private Location externalLocation;

    Reflector(String name) {
        this.name = name;
    }

    synchronized void listen(InetSocketAddress address) throws IOException {
        // Closing the old socket first lets listen be called again: the previous thread sees its
        // own socket closed and leaves its loop.
        stop();
        ServerSocket socket = new ServerSocket();
        // Must be set before bind to have any effect, so a port closed a moment ago can be bound
        // again.
        socket.setReuseAddress(true);
        socket.bind(address);
        // Published only after bind succeeds; if bind throws, serverSocket stays null and no
        // thread is started.
        serverSocket = socket;
        Thread thread = new Thread(this, name);
        // A daemon thread, so an accept loop still blocked in accept does not keep the JVM
        // running.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The location other peers reach this reflector at, when it differs from the one it listens
     * on.
     */
    synchronized void setExternalLocation(Location externalLocation) {
        this.externalLocation = externalLocation;
    }

    /**
     * The external location if one was set, else the bound location; null while not listening.
     */
    synchronized Location getLocation() {
        if (serverSocket == null) {
            return null;
        }
        if (externalLocation != null) {
            return externalLocation;
        }
        return new Location((InetSocketAddress) serverSocket.getLocalSocketAddress());
    }

    synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                log.fine("Exception closing reflector " + name + ", " + e);
            }
            serverSocket = null;
        }
    }

    public void run() {
        ServerSocket socket;
        // The socket is read once under the lock and the loop keeps that copy, so each thread
        // serves only the socket its own listen bound.
        synchronized (this) {
            socket = serverSocket;
        }
        while (socket != null && !socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    String seen = new Location((InetSocketAddress) client.getRemoteSocketAddress()).getFullAddress() + "\n";
                    OutputStream out = client.getOutputStream();
                    out.write(seen.getBytes("UTF-8"));
                    out.flush();
                } finally {
                    // Closed in finally, so the client is released even when the write fails.
                    client.close();
                }
            } catch (IOException e) {
                // accept throws once stop closes the socket; that case is expected and is not
                // logged, and the loop condition then ends the thread.
                if (!socket.isClosed()) {
                    log.log(Level.FINE, "Reflector " + name + " exception, " + e, e);
                }
            }
        }
    }
}
