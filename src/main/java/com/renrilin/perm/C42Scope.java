/*
 * Runtime-retained annotation for types that records a Scope, BOTH by default, so reflection can
 * read it from the class.
 */
package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C42Scope {
	public Scope value() default Scope.BOTH;
	
	public enum Scope {
		CPC,
		PRO,
		BOTH;
	}
}
