/*
 * A single-method hook that a long operation calls from time to time to learn whether to stop.
 */
package com.renrilin.io;

/**
 * Lets a long I/O operation be stopped: the operation calls check() as it goes, and check() throws when it is to stop.
 */
public interface Control {

	public void check() throws ControlException;
}
