/*
 * Holds the shared SWT colors as static constants that screens use directly, with the plain colors
 * nested in _CommonColor.
 */
package com.ixlatra.desktop.utils;

import org.eclipse.swt.graphics.Color;

/**
 * The colors of the desktop's screens. Device-independent colors, usable on any display and never disposed.
 */
public class CPColor {

	public static final Color BACKGROUND = new Color(246, 246, 246);
	public static final Color MAC_SETTINGS_BACKGROUND = new Color(237, 237, 237);
	public static final Color FADED_TEXT = new Color(127, 127, 127);
	public static final Color SOFT_BLACK_TEXT = new Color(51, 51, 51);
	public static final Color ERROR_TEXT = new Color(204, 0, 0);
	/**
	 * SEVERE_RED holds the same values as ERROR_TEXT but is a separate instance, so comparing the
	 * two with == gives false.
	 */
	public static final Color SEVERE_RED = new Color(204, 0, 0);
	public static final Color PORTLET_TITLE = new Color(68, 68, 68);
	public static final Color PORTLET_BORDER = new Color(204, 204, 204);
	/** The title of a pro (channel partner) client's panels. */
	public static final Color LOGIN_TITLE_BLUE = new Color(0, 102, 153);
	/** The title of the panels. */
	public static final Color LOGIN_TITLE_GREEN = new Color(102, 153, 0);

	/**
	 * Plain colors.
	 */
	public static class _CommonColor {
		/**
		 * These are device-independent like the colors above, so they can be used before any
		 * display exists.
		 */
		public static final Color WHITE = new Color(255, 255, 255);
		public static final Color BLACK = new Color(0, 0, 0);
	}
}
