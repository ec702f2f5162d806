/*
 * The stored value is the constant's name, so a name no longer in the enum cannot be read back as
 * a status.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.config.ConfigItem;

/**
 * A CPRule.BackupStatus stored by its enum name; get and set convert between the name and the enum.
 */
public class BackupStatusConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 1L;

    public BackupStatusConfigItem(CPRule.BackupStatus value) {
        super(value.name());
    }

    public CPRule.BackupStatus get() {
        // valueOf throws IllegalArgumentException on an unknown name and NullPointerException on
        // null, with no fallback.
        return CPRule.BackupStatus.valueOf(getValue());
    }

    public void set(CPRule.BackupStatus value) {
        setValue(value.name());
    }
}
