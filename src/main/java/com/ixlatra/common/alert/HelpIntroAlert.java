/*
 * A parameterless alert; its GUID constant, the simple class name, is fixed for every instance.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user how backup goes on, once this computer has its first backup destination.
 */
public class HelpIntroAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = HelpIntroAlert.class.getSimpleName();
}
