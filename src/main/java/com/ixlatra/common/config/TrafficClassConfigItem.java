/*
 * Extends ConfigItem<String>, so the stored and saved value is the plain enum name, such as
 * NORMAL.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;
import com.renrilin.net.TrafficClass;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A TrafficClass stored by its enum name; get and set convert between the name and the enum.
 */
public class TrafficClassConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(TrafficClassConfigItem.class.getName());

    /**
     * value must not be null, because name() is called on it; set below has the same rule.
     */
    public TrafficClassConfigItem(TrafficClass value) {
        super(value.name());
    }

    public TrafficClass get() {
        try {
            // A null or unknown name makes valueOf throw. The RuntimeException is logged as a
            // warning and NORMAL is returned, so get never throws for a bad stored value.
            return TrafficClass.valueOf(getValue());
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Unable to read " + this + ", using NORMAL", e);
            return TrafficClass.NORMAL;
        }
    }

    public void set(TrafficClass value) {
        setValue(value.name());
    }
}
