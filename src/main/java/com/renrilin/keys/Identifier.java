package com.renrilin.keys;

import java.io.Serializable;

/**
 * A value that names one thing (a session, a plan and destination pair...): compared by value, kept as it is.
 */
public interface Identifier extends Serializable {
}
