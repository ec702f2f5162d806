/*
 * Binds a run window config item to a schedule composite. The base form field calls the value
 * hooks to copy the value between model and control. Each update also reapplies the enabled state
 * from the item's lock.
 */
package com.ixlatra.desktop.form;

import com.ixlatra.desktop.task.settings.BackupScheduleComposite;
import com.renrilin.backup.RunWindow;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.ModelFormField;

/**
 * The backup schedule (a run window setting of the config) in a {@link BackupScheduleComposite}; a locked setting
 * cannot be changed.
 */
public class ConfigFormFieldRunWindow extends ModelFormField<ConfigItem<RunWindow>, BackupScheduleComposite, RunWindow> {

	public ConfigFormFieldRunWindow(ConfigItem<RunWindow> item, BackupScheduleComposite control) {
		super(item, control);
	}

	public boolean isLocked() {
		// A field with no model counts as unlocked.
		return getModel() != null && getModel().isLocked();
	}

	@Override
	public void update(boolean force) {
		super.update(force);
		// Runs after the base update on every update, so a lock that changes in the config takes
		// effect at the next update.
		getControl().setEnabled(!isLocked());
	}

	@Override
	protected RunWindow getValueFromModel(ConfigItem<RunWindow> item) {
		return item.getValue();
	}

	@Override
	protected void setValueInControl(RunWindow value) {
		getControl().setValue(value);
	}

	@Override
	public RunWindow getValueFromControl() {
		return getControl().getValue();
	}
}
