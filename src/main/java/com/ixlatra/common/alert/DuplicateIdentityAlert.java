/*
 * A parameterless alert whose GUID constant, its simple class name, is the same for every
 * instance.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that another computer uses this computer's identity.
 */
public class DuplicateIdentityAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = DuplicateIdentityAlert.class.getSimpleName();
}
