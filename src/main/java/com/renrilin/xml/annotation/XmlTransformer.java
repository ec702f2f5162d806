/*
 * A runtime field annotation naming the IXmlTransformer class that XmlTool instantiates by
 * reflection to write and read that field.
 */
package com.renrilin.xml.annotation;

import com.renrilin.xml.IXmlTransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the transformer that writes and reads the value of a field as XML.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlTransformer {

	/**
	 * The class needs a public no-argument constructor, or a public constructor taking one
	 * parameter whose type the passed IXmlProperties is an instance of.
	 */
	Class<? extends IXmlTransformer> value();
}
