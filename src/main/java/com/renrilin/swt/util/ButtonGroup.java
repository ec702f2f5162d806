/*
 * Maps radio buttons to values in the order they were added. The selection is read back as the
 * value of the selected button, and a button is selected by its value. Listeners are attached to
 * the buttons present when addSelectionListener is called, so every button must be added first; a
 * button added later does not report to them.
 */
package com.renrilin.swt.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;

/**
 * A group of buttons (radio buttons) each standing for a value: the selection is the value of the selected button.
 * Selection listeners hear of a button the user selects.
 * 
 * @param <B>
 *            the button type
 * @param <V>
 *            the value type
 */
public class ButtonGroup<B extends Button, V> {

	private final Map<B, V> buttons = new LinkedHashMap<B, V>();

	public void add(B button, V value) {
		// Adding the same button again replaces its value. If two buttons carry equal values,
		// setSelection selects both.
		buttons.put(button, value);
	}

	public void addSelectionListener(final SelectionListener listener) {
		for (final B button : buttons.keySet()) {
			button.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// a radio button also reports being deselected
					if (button.getSelection()) {
						listener.widgetSelected(e);
					}
				}

				public void widgetDefaultSelected(SelectionEvent e) {
					listener.widgetDefaultSelected(e);
				}
			});
		}
	}

	/**
	 * @return the value of the selected button, null when none is selected
	 */
	public V getSelection() {
		// Scans in the order the buttons were added, so when more than one is selected the first
		// added wins. Disposed buttons are skipped.
		for (Map.Entry<B, V> e : buttons.entrySet()) {
			if (!e.getKey().isDisposed() && e.getKey().getSelection()) {
				return e.getValue();
			}
		}
		return null;
	}

	/**
	 * Selects the button of the value and deselects the others.
	 */
	public void setSelection(V value) {
		for (Map.Entry<B, V> e : buttons.entrySet()) {
			// A null value selects the buttons mapped to null, so passing null when no button has
			// that value clears the group.
			boolean selected = value == null ? e.getValue() == null : value.equals(e.getValue());
			e.getKey().setSelection(selected);
		}
	}
}
