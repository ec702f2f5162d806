/*
 * Binds a Boolean ConfigItem to a check box through ModelFormField: the item's value sets the
 * selection, and the selection reads back as true or false. Every update also disables the box
 * while the item is locked.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;

import org.eclipse.swt.widgets.Button;

/**
 * A check box showing a flag setting of the config; a locked setting cannot be changed.
 */
public class ConfigFormFieldCheckbox extends ModelFormField<ConfigItem<Boolean>, Button, Boolean> {

	public ConfigFormFieldCheckbox(ConfigItem<Boolean> item, Button control) {
		super(item, control);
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
	protected Boolean getValueFromModel(ConfigItem<Boolean> item) {
		return item.getValue();
	}

	@Override
	protected void setValueInControl(Boolean value) {
		// A null config value shows as unchecked.
		getControl().setSelection(value != null && value);
	}

	@Override
	public Boolean getValueFromControl() {
		return getControl().getSelection();
	}
}
