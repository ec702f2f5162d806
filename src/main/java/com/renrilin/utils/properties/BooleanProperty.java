/*
 * Created for the calling class; the trimmed text, or the default, is read with Boolean.valueOf,
 * so "yes" or "1" give false.
 */
package com.renrilin.utils.properties;

/**
 * A boolean system property, defined by the @Property annotation of its field. Only "true", in any
 * letter case, is true.
 */
public class BooleanProperty extends AProperty<Boolean> {

	private BooleanProperty(Class<?> declaringClass) {
		super(declaringClass);
	}

	public static BooleanProperty create() {
		return new BooleanProperty(creatorClass());
	}

	@Override
	protected Boolean parse(String text) {
		return Boolean.valueOf(text);
	}

	/**
	 * Unboxes the value that getValue returns.
	 */
	public boolean getValueAsPrimitive() {
		return getValue();
	}
}
