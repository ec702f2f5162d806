/*
 * Splits the trimmed property text, or the default, at the literal delimiter, keeping the
 * non-blank items trimmed and in order.
 */
package com.renrilin.utils.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A system property holding a list of strings, split at a delimiter, defined by the @Property annotation of its
 * field. Empty items are dropped.
 */
public class StringListProperty extends AProperty<List<String>> {

	private final String delimiter;

	private StringListProperty(Class<?> declaringClass, String delimiter) {
		super(declaringClass);
		this.delimiter = delimiter;
	}

	/**
	 * The only way to make one; the delimiter is always a semicolon.
	 */
	public static StringListProperty usingSemicolonDelimiter() {
		return new StringListProperty(creatorClass(), ";");
	}

	@Override
	protected List<String> parse(String text) {
		List<String> items = new ArrayList<>();
		// Pattern.quote makes the delimiter literal rather than a regex: "a; ;b;" gives [a, b].
		for (String item : text.split(Pattern.quote(delimiter))) {
			if (!item.trim().isEmpty()) {
				items.add(item.trim());
			}
		}
		return items;
	}
}
