/*
 * Parses stored text into a Boolean. The text is trimmed and matched in any letter case, and
 * anything other than true or false is rejected.
 */
package com.renrilin.setting;

/**
 * A setting whose value is true or false.
 */
public class BooleanSetting extends SettingDefinition<Boolean> {

    public BooleanSetting(String name, boolean defaultValue) {
        super(name, () -> defaultValue);
    }

    @Override
    public Boolean parseValue(String value) {
        // Null means nothing is stored, which lets getValue fall back to the default.
        if (value == null) {
            return null;
        }
        String text = value.trim();
        // Text such as yes or 1 throws here rather than quietly reading as false.
        if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
            throw new SettingsValidationException("Setting {} has no boolean value {}", getName(), value);
        }
        return Boolean.valueOf(text);
    }
}
