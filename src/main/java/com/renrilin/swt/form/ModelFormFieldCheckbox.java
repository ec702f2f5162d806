/*
 * Implements the control side of ModelFormField for a check box and leaves getValueFromModel to
 * subclasses. Null shows as unchecked, and the control always reads back as true or false.
 */
package com.renrilin.swt.form;

import org.eclipse.swt.widgets.Button;

/**
 * A check box showing a flag of a model.
 */
public abstract class ModelFormFieldCheckbox<M> extends ModelFormField<M, Button, Boolean> {

	public ModelFormFieldCheckbox(Button control) {
		this(null, control);
	}

	public ModelFormFieldCheckbox(M model, Button control) {
		super(model, control);
	}

	@Override
	protected void setValueInControl(Boolean value) {
		getControl().setSelection(value != null && value);
	}

	@Override
	public Boolean getValueFromControl() {
		return getControl().getSelection();
	}
}
