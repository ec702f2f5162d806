/*
 * A config component of four independent items, none given an initial value; AppConfig embeds one
 * under the migrationConfig id.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;

/**
 * The settings of the Windows user-settings migration (USMT): whether it runs, every how many days, and extra
 * command-line arguments for ScanState and LoadState. Unset values mean the service's defaults.
 */
public class MigrationConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    @ConfigId("migrationEnabled")
    public ConfigItem<Boolean> migrationEnabled = new ConfigItem<Boolean>();

    @ConfigId("migrationFrequency")
    public ConfigItem<Integer> migrationFrequency = new ConfigItem<Integer>();

    /**
     * Kept as one unparsed string; nothing here splits or checks it, and the LoadState item below
     * is held the same way.
     */
    @ConfigId("migrationCmdLineArgsScanState")
    public ConfigItem<String> migrationCmdLineArgsScanState = new ConfigItem<String>();

    @ConfigId("migrationCmdLineArgsLoadState")
    public ConfigItem<String> migrationCmdLineArgsLoadState = new ConfigItem<String>();

    @Override
    public String toString() {
        // Prints every item through its own toString inside "MigrationConfig[ ... ]", using the
        // simple class name.
        return getClass().getSimpleName() + "[ migrationEnabled=" + migrationEnabled + ", migrationFrequency=" + migrationFrequency
                + ", migrationCmdLineArgsScanState=" + migrationCmdLineArgsScanState + ", migrationCmdLineArgsLoadState="
                + migrationCmdLineArgsLoadState + " ]";
    }
}
