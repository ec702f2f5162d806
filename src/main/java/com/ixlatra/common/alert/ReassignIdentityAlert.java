/*
 * A parameterless alert; its GUID constant, the simple class name, is the same for every instance.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that the authority asks whether this computer takes over another's identity.
 */
public class ReassignIdentityAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = ReassignIdentityAlert.class.getSimpleName();
}
