/*
 * Holds a Properties set of OS and Java details and hands out copies of it.
 */
package com.renrilin.deviceinformation;

import java.util.Properties;

/**
 * What the device tells about its operating system and Java.
 */
public class OsInformation {

    private final Properties properties;

    public OsInformation(Properties properties) {
        this.properties = properties;
    }

    /**
     * A copy of the device's properties.
     */
    public Properties getProperties() {
        // Makes a fresh copy on each call, so changes a caller makes never reach the held
        // properties or other callers.
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
