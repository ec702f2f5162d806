/*
 * Created for the calling class; returns the trimmed property text, or the default, unchanged.
 */
package com.renrilin.utils.properties;

/**
 * A string system property, defined by the @Property annotation of its field.
 */
public class StringProperty extends AProperty<String> {

	private StringProperty(Class<?> declaringClass) {
		super(declaringClass);
	}

	public static StringProperty create() {
		return new StringProperty(creatorClass());
	}

	@Override
	protected String parse(String text) {
		return text;
	}
}
