/*
 * The base of typed settings. Subclasses only turn text into their type, and getValue combines
 * that parsing with the default supplier.
 */
package com.renrilin.setting;

import java.util.function.Supplier;

/**
 * A named setting (as the authority and the settings store name it) with the type of its value: it parses the
 * stored text into that type and gives the default when no value is stored.
 */
public abstract class SettingDefinition<T> {

    private final String name;
    private final Supplier<T> defaultValueSupplier;

    protected SettingDefinition(String name) {
        // Without a supplier the default is null, so getValue returns null for an unset setting.
        this(name, () -> null);
    }

    protected SettingDefinition(String name, Supplier<T> defaultValueSupplier) {
        this.name = name;
        this.defaultValueSupplier = defaultValueSupplier;
    }

    public String getName() {
        return name;
    }

    public T getDefaultValue() {
        // The supplier runs on every call, so a default is never cached here.
        return defaultValueSupplier.get();
    }

    /**
     * The stored text as the setting's type; null for null.
     *
     * @throws SettingsValidationException when the text is no valid value
     */
    protected abstract T parseValue(String value);

    /**
     * The stored text as the setting's type, the default when nothing is stored.
     */
    public T getValue(String storedValue) {
        T value = parseValue(storedValue);
        // Both an absent value and text that parses to null fall back to the default. Parse errors
        // propagate to the caller unchanged.
        return value == null ? getDefaultValue() : value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
