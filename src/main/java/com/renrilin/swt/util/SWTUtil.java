/*
 * Helpers for SWT controls: setting a text only when it changes, showing or hiding a control
 * inside a grid, reading a field as lower-case text, and shortening a text with dots to fit a
 * pixel width. The two trim methods work as a pair: the Control form makes a GC for the control's
 * font and passes the measuring to the GC form.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Small helpers for SWT widgets.
 */
public class SWTUtil {

	/**
	 * Sets the text of a label, text field, button or link when it differs from what it shows (so an unchanged text
	 * does not redraw or fire modify events); a null text is empty. Does nothing on a disposed widget.
	 */
	public static void setText(Control control, String text) {
		if (control == null || control.isDisposed()) {
			return;
		}
		String value = text == null ? "" : text;
		if (control instanceof Label) {
			Label label = (Label) control;
			if (!value.equals(label.getText()))
				label.setText(value);
		} else if (control instanceof Text) {
			Text field = (Text) control;
			if (!value.equals(field.getText()))
				field.setText(value);
		} else if (control instanceof Button) {
			Button button = (Button) control;
			if (!value.equals(button.getText()))
				button.setText(value);
		} else if (control instanceof Link) {
			Link link = (Link) control;
			if (!value.equals(link.getText()))
				link.setText(value);
		} else {
			// Any other control type is refused with an exception, so a caller learns at once that
			// the control carries no text.
			throw new IllegalArgumentException("No text on " + control.getClass().getName());
		}
	}

	/**
	 * The text of the field trimmed and in lower case; null when it is blank.
	 */
	/**
	 * Shows or hides a control, and leaves a hidden one out of its grid (no space kept for it).
	 */
	public static void setVisible(Control control, boolean visible) {
		// Setting exclude stops the grid from reserving space for the hidden control. The change
		// takes effect at the parent's next layout.
		if (control.getLayoutData() instanceof org.eclipse.swt.layout.GridData) {
			((org.eclipse.swt.layout.GridData) control.getLayoutData()).exclude = !visible;
		} else if (control.getParent().getLayout() instanceof org.eclipse.swt.layout.GridLayout) {
			// A control in a grid with no GridData gets new GridData so it can be excluded. Other
			// layout data and other layouts are left alone, and only the visibility changes.
			final org.eclipse.swt.layout.GridData data = new org.eclipse.swt.layout.GridData();
			data.exclude = !visible;
			control.setLayoutData(data);
		}
		control.setVisible(visible);
	}

	public static String getTextToLower(Text text) {
		String value = text.getText().trim();
		// A blank text, such as only spaces, gives null rather than an empty string.
		return value.length() > 0 ? value.toLowerCase() : null;
	}

	/** Where a text too long for its place is shortened. */
	public enum TextTrim {
		LEFT, MIDDLE, RIGHT
	}

	/**
	 * The text, shortened with "..." at the given place until it fits the width in the control's font.
	 */
	public static String trim(Control control, String text, int width, TextTrim trim) {
		// The GC holds a system resource, so it is disposed in finally even when measuring throws.
		GC gc = new GC(control);
		try {
			return trim(gc, text == null ? "" : text, width, trim);
		} finally {
			gc.dispose();
		}
	}

	/**
	 * The text, shortened with "..." at the given place until it fits the width in the GC's font.
	 */
	public static String trim(GC gc, String text, int width, TextTrim trim) {
		// A text that already fits is returned unchanged.
		if (gc.textExtent(text).x <= width) {
			return text;
		}
		String dots = "...";
		// Drops one more character on each pass and measures each candidate, so the first fit
		// keeps the most characters. This can cost one measurement per character.
		for (int keep = text.length() - 1; keep > 0; keep--) {
			String shown;
			if (trim == TextTrim.LEFT) {
				shown = dots + text.substring(text.length() - keep);
			} else if (trim == TextTrim.MIDDLE) {
				// The head gets the odd character: with "abcdefgh" and keep 5, head is 3 and the
				// result is "abc...gh".
				int head = (keep + 1) / 2;
				shown = text.substring(0, head) + dots + text.substring(text.length() - (keep - head));
			} else {
				shown = text.substring(0, keep) + dots;
			}
			if (gc.textExtent(shown).x <= width) {
				return shown;
			}
		}
		// When not even one character plus the dots fits, only the dots are returned, even if they
		// are wider than the width.
		return dots;
	}
}
