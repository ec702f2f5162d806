package com.ixlatra.desktop.layout;

import org.eclipse.swt.graphics.Point;

/**
 * The spacings of the desktop's screens, in pixels.
 */
public interface CPLayout {

	/** Between lines of text. */
	int SPACING_TEXT = 5;

	/** The main window's size. */
	Point WINDOW_SIZE = new Point(640, 480);
}
