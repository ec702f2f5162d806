/*
 * Kept at runtime, because AProperty reads it by reflection from the static field holding the
 * property object.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the system property behind a property field (an IntProperty, TimeProperty, ...): its
 * name, the value it has when the system property is not set, and whether a change takes effect
 * only after a restart.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

	/**
	 * The key passed to System.getProperty.
	 */
	String name();

	/**
	 * Used when the property is unset or blank, and trimmed and parsed like a set value.
	 */
	String defaultValue();

	boolean requiresRestart();
}
