/*
 * Supplies the engine's time in milliseconds; SYSTEM reads System.currentTimeMillis.
 */
package com.renrilin.messaging.mde;

/**
 * The time source of the message distribution engine.
 */
interface IClock {

    IClock SYSTEM = System::currentTimeMillis;

    long currentTimeMillis();
}
