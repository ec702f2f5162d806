/*
 * Binds a String ConfigItem to a text field, reusing ModelFormFieldText for the control side and
 * disabling the field while the item is locked.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Text;

/**
 * A text field showing a text setting of the config; a locked setting cannot be changed.
 */
public class ConfigFormFieldText extends ModelFormFieldText<ConfigItem<String>> {

	public ConfigFormFieldText(ConfigItem<String> item, Text control) {
		super(item, control);
	}

	public boolean isLocked() {
		// Without a model the field counts as unlocked, so update leaves it enabled.
		return getModel() != null && getModel().isLocked();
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

	public boolean setFocus() {
		return getControl().setFocus();
	}
}
