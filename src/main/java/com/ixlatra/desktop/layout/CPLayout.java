package com.ixlatra.desktop.layout;

/**
 * The spacings of the desktop's screens, in pixels.
 */
public interface CPLayout {

	/** Between lines of text. */
	int SPACING_TEXT = 5;
}
