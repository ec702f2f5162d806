package com.renrilin.setting;

import com.renrilin.utils.properties.TimeProperty;

import java.util.concurrent.TimeUnit;

/**
 * Setting definition for time durations. Because these account for time units multiple
 * types are presented with varying levels of configurability.
 */
public class TimeSetting extends LongSetting {

    /**
     * Unit in which raw setting strings are read.
     */
    private final TimeUnit sourceTimeUnit;
    /**
     * Unit in which the stored default value is held. It can differ from sourceTimeUnit.
     */
    private final TimeUnit defaultTimeUnit;
    /**
     * Unit of every value this setting returns, both parsed and default.
     */
    private final TimeUnit targetTimeUnit;

    /**
     * This constructor sets the source, target and default time units to {@link TimeProperty#getDefinedUnit()}
     *
     * @param name the name of this Setting
     * @param defaultProperty a time property for this setting
     */
    public TimeSetting(String name, TimeProperty defaultProperty) {
        this(name, defaultProperty.getDefinedUnit(), defaultProperty);
    }

    /**
     * This constructor sets the source and target time units to {@code definedUnit}
     *
     * @param name the name of this Setting
     * @param definedUnit the source and target time unit for this Setting
     * @param defaultProperty a time property for this setting
     */
    public TimeSetting(String name, TimeUnit definedUnit, TimeProperty defaultProperty) {
        this(name, definedUnit, definedUnit, defaultProperty);
    }

    /**
     * This constructor sets the default time unit to {@link TimeProperty#getDefinedUnit()}
     *
     * @param name the name of this Setting
     * @param sourceTimeUnit value provided to this Setting will be interpreted as defined by this time unit
     * @param targetTimeUnit the value returned by this Setting will be converted to this target time unit
     * @param defaultProperty a time property for this setting
     */
    public TimeSetting(String name, TimeUnit sourceTimeUnit, TimeUnit targetTimeUnit, TimeProperty defaultProperty) {
        super(name, defaultProperty);
        this.sourceTimeUnit = sourceTimeUnit;
        this.targetTimeUnit = targetTimeUnit;
        // The default keeps the property's own unit, which may differ from sourceTimeUnit.
        // getDefaultValue converts from it on each read.
        this.defaultTimeUnit = defaultProperty.getDefinedUnit();
    }

    /**
     * Creates a new TimeSetting
     *
     * @param name the name of this Setting
     * @param definedUnit the source, target, and default time unit for this Setting
     * @param defaultValue default value for this setting in the provided {@code definedUnit}
     */
    public TimeSetting(String name, TimeUnit definedUnit, long defaultValue) {
        this(name, definedUnit, definedUnit, defaultValue);
    }

    /**
     * This constructor sets the default time unit to {@code sourceTimeUnit}
     *
     * @param name the name of this Setting
     * @param sourceTimeUnit value provided to this Setting will be interpreted as defined by this time unit
     * @param targetTimeUnit the value returned by this Setting will be converted to this target time unit
     * @param defaultValue default value for this setting in the provided {@code sourceTimeUnit}
     */
    public TimeSetting(String name, TimeUnit sourceTimeUnit, TimeUnit targetTimeUnit, long defaultValue) {
        this(name, sourceTimeUnit, targetTimeUnit, defaultValue, sourceTimeUnit);
    }

    /**
     * This constructor provides maximum configurability.
     *
     * @param name the name of this Setting
     * @param sourceTimeUnit value provided to this Setting will be interpreted as defined by this time unit
     * @param targetTimeUnit the value returned by this Setting will be converted to this target time unit
     * @param defaultValue default value for this setting in the provided {@code defaultTimeUnit}
     * @param defaultTimeUnit defaultValue is provided in units of this time unit
     */
    public TimeSetting(String name, TimeUnit sourceTimeUnit, TimeUnit targetTimeUnit, long defaultValue,
        TimeUnit defaultTimeUnit) {
        // defaultValue is stored unconverted and is converted from defaultTimeUnit each time it is
        // read.
        super(name, defaultValue);
        this.sourceTimeUnit = sourceTimeUnit;
        this.defaultTimeUnit = defaultTimeUnit;
        this.targetTimeUnit = targetTimeUnit;
    }

    /**
     * Creates a new TimeSetting with no default value
     *
     * @param name the name of this Setting
     * @param definedUnit values should be provided in and returned in this time unit
     */
    public TimeSetting(String name, TimeUnit definedUnit) {
        this(name, definedUnit, definedUnit);
    }

    /**
     * @param name the name of this Setting
     * @param sourceTimeUnit value provided to this Setting will be interpreted as defined by this time unit
     * @param targetTimeUnit the value returned by this Setting will be converted to this target time unit
     */
    public TimeSetting(String name, TimeUnit sourceTimeUnit, TimeUnit targetTimeUnit) {
        super(name);
        this.sourceTimeUnit = sourceTimeUnit;
        // With no default value, defaultTimeUnit only matters to toTimeUnit, which builds its
        // TimeProperty in this unit.
        this.defaultTimeUnit = sourceTimeUnit;
        this.targetTimeUnit = targetTimeUnit;
    }

    public TimeUnit getSourceTimeUnit() {
        return sourceTimeUnit;
    }

    public TimeUnit getTargetTimeUnit() {
        return targetTimeUnit;
    }

    /**
     * @return the default value for this setting converted to {@link #targetTimeUnit}
     */
    @Override
    public Long getDefaultValue() {
        return getDefaultValue(targetTimeUnit);
    }

    /**
     * Returns the default value for this setting in the provided {@code targetTimeUnit}
     *
     * The default value is assumed to be in {@link #defaultTimeUnit}. If the value is null then null will be
     * returned.
     *
     * @param targetTimeUnit time unit to convert the default value into.
     *
     * @return null or the default value in the provided {@code targetTimeUnit}
     */
    public Long getDefaultValue(TimeUnit targetTimeUnit) {
        final Long value = super.getDefaultValue();
        if (value == null) {
            return null;
        } else {
            // TimeUnit.convert truncates toward zero and clamps at Long.MIN_VALUE/MAX_VALUE. For
            // example, a default of 90 in SECONDS read in MINUTES gives 1.
            return applyTimeTransformation(value, defaultTimeUnit, targetTimeUnit);
        }
    }

    @Override
    public Long parseValue(String value) {
        // Parsed values are always returned in targetTimeUnit, never in sourceTimeUnit.
        return parseValue(value, targetTimeUnit);
    }

    /**
     * Parses the String as a long and applies a transformation before returning.
     *
     * The output value will be in targetTimeUnit.
     *
     * @param value the value to be parsed
     * @param targetTimeUnit time unit to convert the provided {@code value} into.
     */
    public Long parseValue(String value, TimeUnit targetTimeUnit) {
        Long parsed = super.parseValue(value);
        if (parsed == null) {
            return null;
        } else {
            // For example, "5" with sourceTimeUnit MINUTES and a target of SECONDS gives 300. A
            // larger source unit overflows by clamping, not wrapping.
            return applyTimeTransformation(parsed, sourceTimeUnit, targetTimeUnit);
        }
    }

    /**
     * Transforms this setting into a new copy with values returned in the provided {@code timeUnit}
     *
     * @param timeUnit the new TimeUnit
     */
    public TimeSetting toTimeUnit(TimeUnit timeUnit) {
        // Only the null check uses the target-unit value. The copy gets the default re-read in
        // defaultTimeUnit, so no precision is lost to the old target unit.
        final Long defaultValue = getDefaultValue();
        if (defaultValue != null) {
            return new TimeSetting(getName(), sourceTimeUnit, timeUnit, getDefaultValue(defaultTimeUnit), defaultTimeUnit);
        } else {
            // sourceTimeUnit carries over in both branches, so raw strings parse as before. Only
            // the returned unit changes.
            return new TimeSetting(getName(), sourceTimeUnit, timeUnit, TimeProperty.create(defaultTimeUnit));
        }
    }

    private static Long applyTimeTransformation(Long value, TimeUnit source, TimeUnit target) {
        return target.convert(value, source);
    }
}
