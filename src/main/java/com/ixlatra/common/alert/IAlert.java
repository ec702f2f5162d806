/*
 * Extends Serializable, so an implementation and every object in its text parameters must
 * serialize; getGuid is the key that keeps alerts unique.
 */
package com.ixlatra.common.alert;

import java.io.Serializable;

/**
 * A message the service keeps for the user until it is removed: one per guid, shown by the desktop with the text of
 * its key.
 */
public interface IAlert extends Serializable {

    String getGuid();

    /**
     * The text key of the alert's title and message.
     */
    String getTextKey();

    /**
     * The values the alert's text takes.
     */
    Object[] getTextParams();

    long getTime();
}
