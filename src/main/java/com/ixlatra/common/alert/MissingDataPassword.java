/*
 * A parameterless alert; unlike its siblings the class name, and so its GUID, lacks the Alert
 * suffix.
 */
package com.ixlatra.common.alert;

/**
 * Tells the user that the backup needs the data password, which this computer does not hold yet.
 */
public class MissingDataPassword extends AAlert {

    private static final long serialVersionUID = 1L;

    public static final String GUID = MissingDataPassword.class.getSimpleName();
}
