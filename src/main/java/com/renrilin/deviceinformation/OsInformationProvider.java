/*
 * Builds a new OsInformation on each get by reading five JVM properties through JvmProperty and
 * keeping those that are set.
 */
package com.renrilin.deviceinformation;

import com.renrilin.deviceinformation.properties.JvmProperty;

import java.util.Properties;

import javax.inject.Provider;

/**
 * Gathers the OsInformation from the JVM: the operating system's name, version and processor, and Java's version and
 * vendor, under the JVM's own property names.
 */
public class OsInformationProvider implements Provider<OsInformation> {

    private static final String[] NAMES = { "os.name", "os.version", "os.arch", "java.version", "java.vendor" };

    private final JvmProperty jvmProperty;

    public OsInformationProvider(JvmProperty jvmProperty) {
        this.jvmProperty = jvmProperty;
    }

    @Override
    public OsInformation get() {
        Properties properties = new Properties();
        for (String name : NAMES) {
            String value = jvmProperty.get(name);
            // Properties is a Hashtable and refuses null values, so an unset property is left out
            // instead of stored. An OsInformation may thus hold fewer than five entries.
            if (value != null) {
                properties.setProperty(name, value);
            }
        }
        return new OsInformation(properties);
    }
}
