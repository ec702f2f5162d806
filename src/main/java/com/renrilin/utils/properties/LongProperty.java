/*
 * Created for the calling class; the trimmed text, or the default, is read with Long.valueOf.
 */
package com.renrilin.utils.properties;

/**
 * A long system property, defined by the @Property annotation of its field.
 */
public class LongProperty extends AProperty<Long> {

	private LongProperty(Class<?> declaringClass) {
		super(declaringClass);
	}

	public static LongProperty create() {
		return new LongProperty(creatorClass());
	}

	@Override
	protected Long parse(String text) {
		// Text that is not a decimal long throws NumberFormatException.
		return Long.valueOf(text);
	}

	public long getValueAsPrimitive() {
		return getValue();
	}
}
