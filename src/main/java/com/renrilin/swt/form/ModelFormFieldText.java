/*
 * Implements the control side of ModelFormField for a text field. Null shows as empty, and the
 * text reads back unchanged, so an empty field gives "" and not null.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.widgets.Text;

/**
 * A text field showing a string of a model.
 */
public abstract class ModelFormFieldText<M> extends ModelFormField<M, Text, String> {

	public ModelFormFieldText(Text control) {
		this(null, control);
	}

	public ModelFormFieldText(M model, Text control) {
		super(model, control);
	}

	@Override
	protected void setValueInControl(String value) {
		SWTUtil.setText(getControl(), value == null ? "" : value);
	}

	@Override
	public String getValueFromControl() {
		return getControl().getText();
	}
}
