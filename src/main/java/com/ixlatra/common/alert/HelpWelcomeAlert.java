/*
 * A parameterless alert; its GUID constant is the simple class name, shared by all.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that the first login on this computer.
 */
public class HelpWelcomeAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = HelpWelcomeAlert.class.getSimpleName();
}
