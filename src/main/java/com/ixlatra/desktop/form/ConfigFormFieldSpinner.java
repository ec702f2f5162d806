/*
 * Binds an integer config item to a spinner. The base form field moves the value through the two
 * value hooks. Each update also reapplies the enabled state from the item's lock.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.components.Spinner;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ModelFormField;

/**
 * A spinner showing a number setting of the config; a locked setting cannot be changed.
 */
public class ConfigFormFieldSpinner extends ModelFormField<ConfigItem<Integer>, Spinner, Integer> {

	public ConfigFormFieldSpinner(ConfigItem<Integer> item, Spinner control) {
		super(item, control);
	}

	public boolean isLocked() {
		// A field with no model counts as unlocked.
		return getModel() != null && getModel().isLocked();
	}

	@Override
	public void update(boolean force) {
		super.update(force);
		getControl().setEnabled(!isLocked());
	}

	@Override
	protected Integer getValueFromModel(ConfigItem<Integer> item) {
		return item.getValue();
	}

	@Override
	protected void setValueInControl(Integer value) {
		// A null setting is shown as 0.
		getControl().setSelection(value == null ? 0 : value.intValue());
	}

	@Override
	public Integer getValueFromControl() {
		// Always returns a non-null Integer, so a null setting that is shown as 0 reads back as 0.
		return Integer.valueOf(getControl().getSelection());
	}
}
