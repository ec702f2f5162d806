package com.renrilin.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The XML names of a config map field: the element of the map, the element of each entry, and
 * optionally a child element of an entry that holds its id when the entry has no id attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigCollectionId {

	String id();

	String childId();

	String alternativeItemId() default "";
}
