/*
 * Enumerates the priority classes; only NORMAL is defined here.
 */
package com.renrilin.os.win.process;

/**
 * The Windows process priority class that the service runs at.
 */
public enum WindowsPriorityClass {
    NORMAL
}
