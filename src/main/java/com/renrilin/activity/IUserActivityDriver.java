package com.renrilin.activity;

/**
 * Asks the OS how long the user has not used the keyboard or the mouse.
 */
public interface IUserActivityDriver {

    /**
     * @return the milliseconds since the user's last input
     */
    long getIdleTime();
}
