/*
 * The outcome that a unit of work records in run(), read after the unit completes.
 */
package com.renrilin.messaging.mde;

/**
 * How a unit of work ended.
 */
enum WorkResult {
    SUCCESS,
    FAILED,
    /** A shutdown unit failed: the queue fails with the unit's failure. */
    FAILED_SHUTDOWN_QUEUE
}
