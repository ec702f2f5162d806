/*
 * A parameterless alert; its GUID constant is the simple class name, the same for every instance.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that an upgrade is being installed.
 */
public class ApplyingPatchAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = ApplyingPatchAlert.class.getSimpleName();
}
