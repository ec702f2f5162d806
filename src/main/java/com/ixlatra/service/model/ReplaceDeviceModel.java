/*
 * Holds a single serializable flag that is read under the model's lock. As a plain field it is
 * saved with the model and is false in a new instance.
 */
package com.ixlatra.service.model;

import java.io.Serializable;

/**
 * The replacement of another device by this one (this computer adopting an old computer's identity and backup), kept
 * in the service's model while it is under way.
 */
public class ReplaceDeviceModel extends Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean inProgress;

    /**
     * True while this computer is adopting another device (a migration import then keeps this computer's guid).
     */
    public synchronized boolean isInProgress() {
        return inProgress;
    }
}
