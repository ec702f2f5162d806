/*
 * Keeps the desktop's fonts in static fields. loadFonts sizes each font from the system font's
 * height plus an offset, or from a property, and registers one disposeExec per display that sets
 * the fields back to null. getBold makes a separate bold font on each call, and create does the
 * sizing for both.
 */
package com.ixlatra.desktop.utils;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * The fonts of the desktop's screens, made from the display's system font by {@link #loadFonts(Display, Properties)}.
 * A property "font.&lt;name&gt;" (name: small, default, portletTitle, taskTab, filesTotal) gives that font's height.
 * Before loadFonts (and after the display is disposed) they are null, which is the system font.
 */
public class CPFont {

	public static Font SMALL;
	public static Font DEFAULT;
	public static Font PORTLET_TITLE;
	public static Font TASK_TAB;
	public static Font FILES_TOTAL;

	private static Display loadedOn;

	public static synchronized void loadFonts(final Display display, Properties props) {
		// Worked case: with a system font of height 11 and no properties, SMALL is 10, DEFAULT is
		// 11, PORTLET_TITLE and TASK_TAB are 12 bold, and FILES_TOTAL is 13 bold.
		int base = display.getSystemFont().getFontData()[0].getHeight();
		SMALL = create(display, props, "font.small", base - 1, SWT.NORMAL);
		DEFAULT = create(display, props, "font.default", base, SWT.NORMAL);
		PORTLET_TITLE = create(display, props, "font.portletTitle", base + 1, SWT.BOLD);
		TASK_TAB = create(display, props, "font.taskTab", base + 1, SWT.BOLD);
		FILES_TOTAL = create(display, props, "font.filesTotal", base + 2, SWT.BOLD);
		// The reset is registered once per display, so calling loadFonts again on the same display
		// does not add a second one.
		if (loadedOn != display) {
			loadedOn = display;
			display.disposeExec(new Runnable() {
				public void run() {
					SMALL = DEFAULT = PORTLET_TITLE = TASK_TAB = FILES_TOTAL = null;
					loadedOn = null;
				}
			});
		}
	}

	/**
	 * The bold form of the named font ("font.small", ...) on the current display.
	 */
	public static Font getBold(String name) {
		Display display = Display.getCurrent();
		int base = display.getSystemFont().getFontData()[0].getHeight();
		// Only "font.small" gets the smaller height; any other name, known or not, gets the base
		// height, and no property can override it here.
		int height = "font.small".equals(name) ? base - 1 : base;
		return create(display, null, name, height, SWT.BOLD);
	}

	private static Font create(Display display, Properties props, String key, int height, int style) {
		if (props != null && props.getProperty(key) != null) {
			// A property that is not a whole number throws NumberFormatException out to the
			// caller.
			height = Integer.parseInt(props.getProperty(key).trim());
		}
		FontData data = display.getSystemFont().getFontData()[0];
		// Heights below 6 are raised to 6: a property of 2 gives 6.
		return new Font(display, new FontData(data.getName(), Math.max(height, 6), style));
	}
}
