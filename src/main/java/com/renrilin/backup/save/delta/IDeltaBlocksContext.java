/*
 * Gives a DeltaBlockOutputStream its context: the data handed back to its block handler, the
 * duration the delta work is counted in, and the check that stops the work.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

import com.renrilin.backup.save.Duration;

import java.io.IOException;

/**
 * What a DeltaBlockOutputStream works for: the data its block handler gets back (the file being saved), the duration
 * the delta work is counted in, and the check that stops the work.
 */
public interface IDeltaBlocksContext extends Control {

	/**
	 * Returned as Object, so the handler has to cast it to the type it expects.
	 */
	Object getData();

	Duration getDeltaDuration();

	/** @throws ControlException when the work must stop */
	@Override
	void check() throws ControlException;
}
