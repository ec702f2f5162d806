/*
 * An implementing enum inherits name() from java.lang.Enum, so it supplies only getValue and
 * getDescription.
 */
package com.renrilin.auth;

/**
 * A permission a license can grant. Implemented by enums with a static String PREFIX (see PermissionUtils): the value
 * is the prefix and the constant's lower case name, e.g. "admin.org.read".
 */
public interface IPermission {

    /**
     * @return the permission string, which a license stores
     */
    String getValue();

    String getDescription();

    /**
     * @return the enum constant's name
     */
    String name();
}
