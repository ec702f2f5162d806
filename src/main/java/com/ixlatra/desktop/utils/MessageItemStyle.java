/*
 * Holds the three colors of a message item, fixed at construction and returned as given; null is
 * neither checked nor replaced.
 */
package com.ixlatra.desktop.utils;

import org.eclipse.swt.graphics.Color;

/**
 * The look of a message item: its fill, border and title colors.
 */
public class MessageItemStyle {

	private final Color fillColor;
	private final Color borderColor;
	private final Color titleColor;

	public MessageItemStyle(Color fillColor, Color borderColor, Color titleColor) {
		this.fillColor = fillColor;
		this.borderColor = borderColor;
		this.titleColor = titleColor;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public Color getBorderColor() {
		return borderColor;
	}

	public Color getTitleColor() {
		return titleColor;
	}
}
