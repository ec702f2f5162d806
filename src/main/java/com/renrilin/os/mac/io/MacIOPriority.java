/*
 * A one-value enum, so IOPOL_THROTTLE is the only policy callers can pass.
 */
package com.renrilin.os.mac.io;

/**
 * The macOS I/O policy (setiopolicy_np) that the service runs its disk work at.
 */
public enum MacIOPriority {
    IOPOL_THROTTLE
}
