/*
 * Describes why a channel closed, with shared constants for the common cases that have no cause.
 */
package com.renrilin.messaging.network.sabre;

/**
 * Why a channel closed, with the failure behind it if there was one.
 */
public class ChannelCloseReason {

    /** The other end closed the connection. */
    public static final ChannelCloseReason REMOTE_SIDE = new ChannelCloseReason("Closed by the remote side", null);
    /** This end closed the connection without giving a reason. */
    public static final ChannelCloseReason UNKNOWN_THIS_SIDE = new ChannelCloseReason("Closed by this side", null);

    private final String reason;
    private final Throwable cause;

    public ChannelCloseReason(String reason, Throwable cause) {
        this.reason = reason;
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Prints the reason alone, or the reason followed by a colon and the cause's text. For
        // example, REMOTE_SIDE prints just "Closed by the remote side".
        return reason + (cause != null ? ": " + cause : "");
    }
}
