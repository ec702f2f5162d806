/*
 * Each subclass turns property text into its type through parse. getValue reads
 * System.getProperty, falls back to the annotation's default when the property is unset or blank,
 * trims the text and parses it. creatorClass records which class called create, and findDefinition
 * later scans that class's static fields for the one holding this very object.
 */
package com.renrilin.utils.properties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A typed value read from a system property. The property is defined by the @Property annotation of
 * the static field that holds this object, in the class that created it; the value is read anew on
 * each call, so a property that needs no restart follows changes. A property held by no annotated
 * field has no name and no value.
 */
public abstract class AProperty<T> {

	private final Class<?> declaringClass;
	/**
	 * Volatile and set after definition, so a thread that reads it as true also sees the
	 * definition.
	 */
	private volatile boolean resolved;
	private Property definition;

	protected AProperty(Class<?> declaringClass) {
		this.declaringClass = declaringClass;
	}

	/**
	 * @return the name of the system property, or null when no annotated field holds this property
	 */
	public String getPropertyName() {
		Property p = getDefinition();
		return p != null ? p.name() : null;
	}

	/**
	 * @return the value of the system property, else the default of its definition; null when
	 *         there is no definition
	 */
	public T getValue() {
		Property p = getDefinition();
		if (p == null) {
			return null;
		}
		String text = System.getProperty(p.name());
		if (text == null || text.trim().isEmpty()) {
			text = p.defaultValue();
		}
		// A failed parse, such as a NumberFormatException, reaches the caller.
		return parse(text.trim());
	}

	protected abstract T parse(String text);

	private Property getDefinition() {
		if (!resolved) {
			synchronized (this) {
				if (!resolved) {
					// Looked up only once: a read before the holding field is assigned finds
					// nothing, and that null is kept.
					definition = findDefinition();
					resolved = true;
				}
			}
		}
		return definition;
	}

	private Property findDefinition() {
		for (Field field : declaringClass.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && AProperty.class.isAssignableFrom(field.getType())) {
				try {
					field.setAccessible(true);
					// Identity picks the field, so two fields holding separate properties never
					// share a definition.
					if (field.get(null) == this) {
						return field.getAnnotation(Property.class);
					}
				} catch (IllegalAccessException | RuntimeException e) {
					// not this field
				}
			}
		}
		return null;
	}

	/** The class whose code called the create method of a property class. */
	static Class<?> creatorClass() {
		// Frames of AProperty and its subclasses, this method and the create method among them,
		// are skipped; the first other frame is the code that called create.
		return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(
				frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(c -> !AProperty.class.isAssignableFrom(c)).findFirst().get());
	}
}
