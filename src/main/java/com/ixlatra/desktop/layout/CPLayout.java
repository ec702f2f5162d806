package com.ixlatra.desktop.layout;

import org.eclipse.swt.graphics.Point;

/**
 * The spacings of the desktop's screens, in pixels.
 */
public interface CPLayout {

	/** Between lines of text. */
	int SPACING_TEXT = 5;

	/** Between buttons in a row. */
	int SPACING_BUTTONS = 5;

	/** How far a form's label sits below the top of a taller control beside it. */
	int FORM_LABEL_Y_INDENT = 3;

	/** The portlets (bordered groups with a title). */
	interface Portlet {
		/** The space inside a portlet's border: left, top, right, bottom. */
		int[] MARGINS = { 10, 5, 10, 10 };
	}

	/** The space above the content of a tab. */
	int MARGIN_TOP_TABS = 10;

	/** The main window's size. */
	Point WINDOW_SIZE = new Point(640, 480);
}
