/*
 * Gathers what one computer reports about itself to the computers it backs up to as three
 * annotated config items, each filed under its @ConfigId, plus a version number held outside them;
 * getConfigId always gives CONFIG_ID.
 */
package com.ixlatra.common.config;

import com.renrilin.backup.config.RunWindowConfigItem;
import com.renrilin.config.AConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigId;

/**
 * What a computer tells the computers it backs up with about itself (RemoteServiceConfigMessage): its name, its
 * backup address and its backup run window.
 */
public class RemoteServiceConfig extends AConfig {

    private static final long serialVersionUID = 4209512307351947285L;

    public static final String CONFIG_ID = "remoteServiceConfig";

    @ConfigId("machineName")
    public ConfigItem<String> machineName = new ConfigItem<String>("");

    @ConfigId("location")
    public ConfigItem<String> location = new ConfigItem<String>("");

    @ConfigId("backupRunWindow")
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem();

    private long version;

    public String getConfigId() {
        return CONFIG_ID;
    }

    public long getVersion() {
        return this.version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
