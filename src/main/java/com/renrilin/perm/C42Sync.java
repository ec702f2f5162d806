/*
 * Runtime-retained annotation for types recording a sync Destination, FULL by default, and a
 * substitution string that is empty unless set.
 */
package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C42Sync {
	public Destination value() default Destination.FULL;
	public String substitution() default "";
	
	public enum Destination { 
		FULL,
		LIMITED;
	}
}
