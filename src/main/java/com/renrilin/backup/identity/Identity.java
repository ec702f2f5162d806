/*
 * Extends ILocation with a user id and a numeric guid.
 */
package com.renrilin.backup.identity;

import com.renrilin.messaging.ILocation;

public interface Identity extends ILocation {

    public int getUserId();

    public long getGuid();
}
