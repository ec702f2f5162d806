package com.renrilin.swt.util;

import org.eclipse.swt.widgets.Button;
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
			throw new IllegalArgumentException("No text on " + control.getClass().getName());
		}
	}

	/**
	 * The text of the field trimmed and in lower case; null when it is blank.
	 */
	public static String getTextToLower(Text text) {
		String value = text.getText().trim();
		return value.length() > 0 ? value.toLowerCase() : null;
	}
}
