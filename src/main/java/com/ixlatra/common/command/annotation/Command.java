/*
 * Retained at run time for reflection; aliases default to none and visible to true, and cls names
 * the class itself, unlike RemoteCommand's impl string.
 */
package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a command name (the String constant it marks) to the class that runs it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Command {

    Class<?> cls();

    String[] aliases() default {};

    boolean visible() default true;
}
