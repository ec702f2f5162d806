/*
 * Registers itself on a Text as a verify listener. Before each edit is applied, it builds the text
 * the edit would leave and sets doit to whether that text passes. The setters return the filter so
 * they can be chained after construction, and setting either numeric bound turns on the
 * digits-only check. A maxChars of -1, the default, means no length limit.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Refuses edits of a Text input that would leave it with a text the filter does not accept: longer than the maximum
 * number of characters, or, once a minimum or maximum number is set, anything but a whole number in that range. An
 * empty text is always accepted, so the input can be cleared and typed again.
 */
public class TextFilter implements VerifyListener {

	private int maxChars = -1;
	private boolean numeric = false;
	private long minNum = Long.MIN_VALUE;
	private long maxNum = Long.MAX_VALUE;

	public TextFilter(Text text) {
		text.addVerifyListener(this);
	}

	public TextFilter setMaxChars(int maxChars) {
		this.maxChars = maxChars;
		return this;
	}

	/**
	 * Accepts only digits, making a number not below the minimum.
	 */
	public TextFilter setMinNum(long minNum) {
		this.numeric = true;
		this.minNum = minNum;
		return this;
	}

	/**
	 * Accepts only digits, making a number not above the maximum.
	 */
	public TextFilter setMaxNum(long maxNum) {
		this.numeric = true;
		this.maxNum = maxNum;
		return this;
	}

	public void verifyText(VerifyEvent e) {
		String current = ((Text) e.widget).getText();
		// e.start and e.end span the replaced characters and e.text is what goes in, so a deletion
		// has an empty e.text.
		e.doit = accept(current, e.start, e.end, e.text);
	}

	/**
	 * Whether replacing the characters from start to end of the current text with the inserted text gives a text this
	 * filter accepts.
	 */
	private boolean accept(String current, int start, int end, String inserted) {
		String result = current.substring(0, start) + inserted + current.substring(end);
		if (result.isEmpty()) {
			return true;
		}
		if (maxChars >= 0 && result.length() > maxChars) {
			return false;
		}
		if (!numeric) {
			return true;
		}
		// Only digits pass, so a minus sign is refused and a negative number can never be typed.
		for (int i = 0; i < result.length(); i++) {
			if (!Character.isDigit(result.charAt(i)))
				return false;
		}
		// Eighteen digits always fit in a long, so parseLong below cannot overflow; longer input
		// is refused.
		if (result.length() > 18) {
			return false;
		}
		long value = Long.parseLong(result);
		if (value > maxNum) {
			return false;
		}
		// A number below the minimum is refused only once it has as many digits as the minimum: with a minimum of 10,
		// "1" may still become "15", "05" may not.
		return value >= minNum || result.length() < String.valueOf(minNum).length();
	}
}
