/*
 * Control that also counts completed steps.
 */
package com.renrilin.io;

/**
 * A Control that also counts the steps done, one increment() a step.
 */
public interface ProgressControl extends Control {

	public void increment() throws ControlException;
}
