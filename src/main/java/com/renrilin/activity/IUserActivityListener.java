/*
 * Receives the watcher's state changes, with one call per change between active and idle.
 */
package com.renrilin.activity;

/**
 * Told by the UserActivityWatcher when the user of the computer becomes active or idle.
 */
public interface IUserActivityListener {

    void active();

    void idle();
}
