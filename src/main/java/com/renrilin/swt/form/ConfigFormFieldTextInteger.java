/*
 * Binds an Integer ConfigItem to a text field and passes values through the Converter in both
 * directions. toControl formats the value for display, and fromControl parses the typed text back,
 * giving null when the text holds no number. Every update also disables the field while the item
 * is locked.
 */
package com.renrilin.swt.form;

import com.renrilin.config.ConfigItem;
import com.renrilin.swt.form.converter.Converter;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.widgets.Text;

/**
 * A text field showing a number setting of the config through a converter (bytes shown as KB...); a locked setting
 * cannot be changed.
 */
public class ConfigFormFieldTextInteger extends ModelFormField<ConfigItem<Integer>, Text, Integer> {

	private final Converter<Integer> converter;

	public ConfigFormFieldTextInteger(ConfigItem<Integer> item, Converter<Integer> converter, Text control) {
		super(item, control);
		this.converter = converter;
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
	protected Integer getValueFromModel(ConfigItem<Integer> item) {
		return item.getValue();
	}

	@Override
	protected void setValueInControl(Integer value) {
		SWTUtil.setText(getControl(), converter.toControl(value));
	}

	@Override
	public Integer getValueFromControl() {
		// isModified and update compare this converted value with the model's value; with the
		// kilobyte converter a model value of 2048 shows as 2 and reads back as 2048.
		return converter.fromControl(getControl().getText());
	}
}
