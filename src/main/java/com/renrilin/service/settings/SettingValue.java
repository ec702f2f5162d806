/*
 * Holds one setting's key and its text value as final public fields. toString gives key=value, for
 * example timeout=30.
 */
package com.renrilin.service.settings;

/**
 * One stored setting: its key and its value as text.
 */
public class SettingValue {

    public final String keyName;
    public final String value;

    public SettingValue(String keyName, String value) {
        this.keyName = keyName;
        this.value = value;
    }

    @Override
    public String toString() {
        return keyName + "=" + value;
    }
}
