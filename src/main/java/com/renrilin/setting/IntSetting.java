/*
 * A setting holding an int, parsed from trimmed text, with a fixed default given at construction.
 */
package com.renrilin.setting;

public class IntSetting extends SettingDefinition<Integer> {

    public IntSetting(String name, int defaultValue) {
        super(name, () -> defaultValue);
    }

    @Override
    public Integer parseValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // Text outside the int range, such as 3000000000, also fails to parse. It becomes a
            // validation error that keeps the parse exception as its cause.
            throw new SettingsValidationException("Setting {} has no int value {}", getName(), value, e);
        }
    }
}
