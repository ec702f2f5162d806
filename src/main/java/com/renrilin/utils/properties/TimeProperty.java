/*
 * Keeps the number in its defined unit and converts on read: getValue(unit) and getMillis go
 * through TimeUnit.convert, getDuration through the matching ChronoUnit.
 */
package com.renrilin.utils.properties;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * A length of time set by a system property, defined by the @Property annotation of its field. The
 * property and its default are numbers of the unit the TimeProperty is created with.
 */
public class TimeProperty extends AProperty<Long> {

	private final TimeUnit definedUnit;

	private TimeProperty(Class<?> declaringClass, TimeUnit definedUnit) {
		super(declaringClass);
		this.definedUnit = definedUnit;
	}

	public static TimeProperty create(TimeUnit definedUnit) {
		return new TimeProperty(creatorClass(), definedUnit);
	}

	@Override
	protected Long parse(String text) {
		return Long.valueOf(text);
	}

	/** the unit of getValue() */
	public TimeUnit getDefinedUnit() {
		return definedUnit;
	}

	public long getValueAsPrimitive() {
		return getValue();
	}

	public int getValueAsInt() {
		// Throws ArithmeticException when the value does not fit in an int.
		return Math.toIntExact(getValue());
	}

	public long getValue(TimeUnit unit) {
		// TimeUnit.convert truncates and saturates: 90 seconds read in minutes is 1, and an
		// overflow gives Long.MAX_VALUE.
		return unit.convert(getValue(), definedUnit);
	}

	public long getMillis() {
		return getValue(TimeUnit.MILLISECONDS);
	}

	public Duration getDuration() {
		return Duration.of(getValue(), definedUnit.toChronoUnit());
	}
}
