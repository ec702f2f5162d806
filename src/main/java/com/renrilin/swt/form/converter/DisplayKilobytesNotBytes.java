/*
 * Converts between bytes and whole kilobytes for a form field.
 */
package com.renrilin.swt.form.converter;

/**
 * A number of bytes shown in kilobytes (whole KB, 1024 bytes): 2048 shows as "2", "3" is 3072.
 */
public class DisplayKilobytesNotBytes implements Converter<Integer> {

	public String toControl(Integer bytes) {
		// Integer division drops the remainder: 1500 bytes shows as "1".
		return bytes == null ? "" : String.valueOf(bytes / 1024);
	}

	public Integer fromControl(String text) {
		try {
			return Integer.parseInt(text.trim()) * 1024;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
