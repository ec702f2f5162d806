/*
 * Wraps System.getProperty, which returns null for a property that is not set.
 */
package com.renrilin.deviceinformation.properties;

/**
 * Reads the properties of the running JVM.
 */
public class JvmProperty {

    public String get(String name) {
        return System.getProperty(name);
    }
}
