/*
 * Two-way mapping between a value and the text shown in a form field, used by
 * ConfigFormFieldTextInteger.
 */
package com.renrilin.swt.form.converter;

/**
 * Turns a value into the text a form field shows, and the text typed back into a value.
 */
public interface Converter<T> {

	String toControl(T value);

	/** Null when the text holds no value. */
	T fromControl(String text);
}
