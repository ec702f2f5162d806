/*
 * Created for the calling class; the trimmed text, or the default, is read with Integer.valueOf.
 */
package com.renrilin.utils.properties;

/**
 * An int system property, defined by the @Property annotation of its field.
 */
public class IntProperty extends AProperty<Integer> {

	private IntProperty(Class<?> declaringClass) {
		super(declaringClass);
	}

	public static IntProperty create() {
		return new IntProperty(creatorClass());
	}

	@Override
	protected Integer parse(String text) {
		// Text that is not a decimal int, or lies outside int range, throws NumberFormatException.
		return Integer.valueOf(text);
	}

	public int getValueAsPrimitive() {
		return getValue();
	}
}
