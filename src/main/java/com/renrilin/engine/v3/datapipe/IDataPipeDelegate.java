package com.renrilin.engine.v3.datapipe;

/**
 * The session on whose behalf a data pipe processes an event (the backup session or the forensics runner); the
 * pipes take it with each event.
 */
public interface IDataPipeDelegate {
}
