/*
 * Runtime annotation on a message class that names its MessageGroupType. Because it is @Inherited,
 * subclasses of an annotated class fall into the same group.
 */
package com.renrilin.messaging.mde;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Puts a message class in a message group: the message distribution engine runs its messages in that group's work
 * group.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface MessageGroup {
    MessageGroupType value();
}
