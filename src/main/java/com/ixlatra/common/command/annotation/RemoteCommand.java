/*
 * Mirrors Command but names the class as a string, so that class need not be loadable where the
 * constant is declared; aliases default to none, visible to true.
 */
package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a command name (the String constant it marks) to a class given by name, loaded when the command runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RemoteCommand {

    String impl();

    String[] aliases() default {};

    boolean visible() default true;
}
