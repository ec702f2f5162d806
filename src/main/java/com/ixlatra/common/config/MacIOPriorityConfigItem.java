/*
 * Stores a Mac I/O priority like BackupStatusConfigItem, but get never throws: an unknown or null
 * stored name is logged and read as IOPOL_THROTTLE.
 */
package com.ixlatra.common.config;

import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.config.ConfigItem;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A MacIOPriority stored by its enum name; get and set convert between the name and the enum.
 */
public class MacIOPriorityConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(MacIOPriorityConfigItem.class.getName());

    public MacIOPriorityConfigItem(MacIOPriority value) {
        super(value.name());
    }

    public MacIOPriority get() {
        try {
            return MacIOPriority.valueOf(getValue());
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Unable to read " + this + ", using IOPOL_THROTTLE", e);
            return MacIOPriority.IOPOL_THROTTLE;
        }
    }

    public void set(MacIOPriority value) {
        setValue(value.name());
    }
}
