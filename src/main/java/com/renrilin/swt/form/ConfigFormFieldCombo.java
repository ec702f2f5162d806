/*
 * Binds a String ConfigItem to a combo by position: the values array maps index i of the combo to
 * values[i], so it must list the values in the combo's item order. Every update also disables the
 * combo while the item is locked.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Combo;

/**
 * A choice showing a text setting of the config: the combo's items stand, in order, for the given values; a locked
 * setting cannot be changed.
 */
public class ConfigFormFieldCombo extends ModelFormField<ConfigItem<String>, Combo, String> {

	private final List<String> values;

	public ConfigFormFieldCombo(ConfigItem<String> item, Combo control, String[] values) {
		super(item, control);
		this.values = Arrays.asList(values);
	}

	public boolean isLocked() {
		return getModel().isLocked();
	}

	@Override
	public void update(boolean force) {
		super.update(force);
		getControl().setEnabled(!isLocked());
	}

	@Override
	protected String getValueFromModel(ConfigItem<String> item) {
		return item.getValue();
	}

	@Override
	protected void setValueInControl(String value) {
		int i = values.indexOf(value);
		if (i >= 0) {
			getControl().select(i);
		} else {
			// A value missing from the list, null included, leaves nothing selected.
			getControl().deselectAll();
		}
	}

	@Override
	public String getValueFromControl() {
		int i = getControl().getSelectionIndex();
		// No selection, or an index past the end of the value list, reads as null; with values
		// {"a", "b"} and item 1 selected the result is "b".
		return i >= 0 && i < values.size() ? values.get(i) : null;
	}
}
