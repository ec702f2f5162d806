/*
 * Reads each general setting from the universal storage on every call, with no caching, so a value
 * stored later shows at the next read.
 */
package com.renrilin.service.settings;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.setting.SettingDefinition;

/**
 * The client's general settings as the settings store (the universal storage) holds them under each setting's name;
 * a setting not stored there is its default.
 */
@Singleton
public class SettingsManager implements ISettingsManager {

    private final UniversalStorageService storage;

    @Inject
    public SettingsManager(UniversalStorageService storage) {
        this.storage = storage;
    }

    @Override
    public <T> T getGeneralSetting(SettingDefinition<T> setting) {
        // A missing key becomes null, and the definition's getValue turns that into its default.
        // Stored text that does not parse throws SettingsValidationException.
        return setting.getValue(storage.getPropertyString(setting.getName()).orElse(null));
    }
}
