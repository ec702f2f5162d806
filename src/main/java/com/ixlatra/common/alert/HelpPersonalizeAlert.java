/*
 * A parameterless alert whose GUID constant is its simple class name, identical for every instance
 * created.
 */
package com.ixlatra.common.alert;

/**
 * Invites the user to personalize the backup; the service removes it once a destination is in use.
 */
public class HelpPersonalizeAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = HelpPersonalizeAlert.class.getSimpleName();
}
