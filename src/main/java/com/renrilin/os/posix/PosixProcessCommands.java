/*
 * Reports the process's user id through the JDK's com.sun UnixSystem class, building a new one on
 * each call.
 */
package com.renrilin.os.posix;

/**
 * Process commands of POSIX systems.
 */
public final class PosixProcessCommands {

    private PosixProcessCommands() {
    }

    /**
     * The user id the process runs as (0 for root).
     */
    public static long getuid() {
        return new com.sun.security.auth.module.UnixSystem().getUid();
    }
}
