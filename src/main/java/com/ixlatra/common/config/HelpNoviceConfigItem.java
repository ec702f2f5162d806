/*
 * Starts as an empty string; add appends a key only once, and is checks by exact match.
 */
package com.ixlatra.common.config;

import com.renrilin.config.ConfigItem;

import java.util.Arrays;

/**
 * The HelpNovice messages already shown, stored as a comma list.
 */
public class HelpNoviceConfigItem<T extends String> extends ConfigItem<String> {

    private static final long serialVersionUID = 1L;

    public HelpNoviceConfigItem() {
        super("");
    }

    public boolean is(String item) {
        final String value = getValue();
        // Splitting matches whole entries, so "intro" does not match "introX"; the empty start
        // splits into one empty entry.
        return value != null && Arrays.asList(value.split(",")).contains(item);
    }

    public void add(String item) {
        if (!is(item)) {
            final String value = getValue();
            // An empty or null value starts the list: "welcome" then "intro" gives
            // "welcome,intro".
            setValue(value == null || value.isEmpty() ? item : value + "," + item);
        }
    }
}
