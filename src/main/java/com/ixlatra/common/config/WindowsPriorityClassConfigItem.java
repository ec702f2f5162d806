/*
 * Extends ConfigItem<String>, so what is stored and saved is the enum constant's name, such as
 * NORMAL, never the enum itself.
 */
package com.ixlatra.common.config;

import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.config.ConfigItem;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A WindowsPriorityClass stored by its enum name; get and set convert between the name and the enum.
 */
public class WindowsPriorityClassConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(WindowsPriorityClassConfigItem.class.getName());

    /**
     * value must not be null, because name() is called on it; set below has the same rule.
     */
    public WindowsPriorityClassConfigItem(WindowsPriorityClass value) {
        super(value.name());
    }

    public WindowsPriorityClass get() {
        try {
            // A null or unknown stored name makes valueOf throw. The RuntimeException is logged as
            // a warning and NORMAL is returned, so get never throws for a bad value.
            return WindowsPriorityClass.valueOf(getValue());
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Unable to read " + this + ", using NORMAL", e);
            return WindowsPriorityClass.NORMAL;
        }
    }

    public void set(WindowsPriorityClass value) {
        setValue(value.name());
    }
}
