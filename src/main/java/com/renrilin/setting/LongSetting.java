/*
 * A setting holding a long, parsed from trimmed text. Its default is either none, a fixed value,
 * or read from a property.
 */
package com.renrilin.setting;

import com.renrilin.utils.properties.AProperty;

/**
 * A setting whose value is a long.
 */
public class LongSetting extends SettingDefinition<Long> {

    /**
     * With no default, an unset setting reads as null.
     */
    public LongSetting(String name) {
        super(name);
    }

    public LongSetting(String name, long defaultValue) {
        super(name, () -> defaultValue);
    }

    /**
     * The default is the property's value.
     */
    public LongSetting(String name, AProperty<Long> defaultProperty) {
        // The property is read on every getDefaultValue call, so a later change to the property
        // changes the default.
        super(name, defaultProperty::getValue);
    }

    @Override
    public Long parseValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new SettingsValidationException("Setting {} has no long value {}", getName(), value, e);
        }
    }
}
