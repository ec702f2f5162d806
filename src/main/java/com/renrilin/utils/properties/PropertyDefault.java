/*
 * Kept at runtime on the field, pairing a cluster kind with a default text.
 */
package com.renrilin.utils.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Another default of a property field for a kind of server cluster (e.g. test clusters, not production). The
 * client of this build runs against no such cluster: the field's own default applies.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyDefault {

	/** The clusters a default is for. */
	enum Cluster {
		/**
		 * The only cluster kind declared.
		 */
		NOT_PRD
	}

	Cluster cluster();

	String defaultValue();
}
