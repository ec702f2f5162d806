/*
 * A parameterless alert whose GUID constant is its simple class name, fixed for every instance.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that this computer took over another's identity.
 */
public class ReassignIdentityDoneAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = ReassignIdentityDoneAlert.class.getSimpleName();
}
