/*
 * Kept at run time and allowed only on types, so it can be read by reflection from a service
 * class.
 */
package com.renrilin.featuretoggle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service that runs only while its feature toggle is on (the module that adds it checks).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssociatedFeatureToggle {
	FeatureToggle value();
}
