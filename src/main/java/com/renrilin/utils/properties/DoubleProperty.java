/*
 * Created for the calling class; the trimmed text, or the default, is read with Double.valueOf.
 */
package com.renrilin.utils.properties;

/**
 * A double system property, defined by the @Property annotation of its field.
 */
public class DoubleProperty extends AProperty<Double> {

	private DoubleProperty(Class<?> declaringClass) {
		super(declaringClass);
	}

	public static DoubleProperty create() {
		return new DoubleProperty(creatorClass());
	}

	@Override
	protected Double parse(String text) {
		// Double.valueOf also accepts forms such as "1e3" and "NaN"; other text throws
		// NumberFormatException.
		return Double.valueOf(text);
	}

	public double getValueAsPrimitive() {
		return getValue();
	}
}
