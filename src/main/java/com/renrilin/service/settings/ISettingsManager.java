package com.renrilin.service.settings;

import com.renrilin.setting.SettingDefinition;

/**
 * The general settings of the client, as the authority sets them.
 */
public interface ISettingsManager {

    /**
     * The setting's value, its default when it is not set.
     */
    <T> T getGeneralSetting(SettingDefinition<T> setting);
}
