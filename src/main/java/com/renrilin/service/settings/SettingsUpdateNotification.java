/*
 * Carries two maps keyed by setting name, one for updated settings and one for removed settings.
 * Lookups go through a setting definition's name.
 */
package com.renrilin.service.settings;

import com.renrilin.setting.SettingDefinition;

import java.util.Map;

/**
 * Posted on the event bus when the general settings change: the settings updated (with their new values) and those
 * removed (with the values they had), by key.
 */
public class SettingsUpdateNotification {

    /**
     * Both maps are kept exactly as the poster passed them and are never copied here, so a change
     * the poster makes later shows through.
     */
    private final Map<String, SettingValue> updatedGeneralSettings;
    private final Map<String, SettingValue> removedGeneralSettings;

    public SettingsUpdateNotification(Map<String, SettingValue> updatedGeneralSettings, Map<String, SettingValue> removedGeneralSettings) {
        this.updatedGeneralSettings = updatedGeneralSettings;
        this.removedGeneralSettings = removedGeneralSettings;
    }

    /**
     * The new value of the setting, null when it was not updated.
     */
    public SettingValue getUpdatedGeneralSettingForKey(SettingDefinition<?> setting) {
        return updatedGeneralSettings.get(setting.getName());
    }

    /**
     * The value the setting had, null when it was not removed.
     */
    /**
     * The general settings this notification changed.
     */
    public java.util.Collection<SettingValue> getUpdatedGeneralSettings() {
        // Returns a view of the map's values in the map's own order, not a snapshot.
        return updatedGeneralSettings.values();
    }

    public SettingValue getRemovedGeneralSettingForKey(SettingDefinition<?> setting) {
        // The lookup uses only the definition's name, so any definition with that name finds the
        // entry. It gives null when the key is absent.
        return removedGeneralSettings.get(setting.getName());
    }
}
