/*
 * Implements the control side of ModelFormField for a text field holding a long, and leaves
 * getValueFromModel to subclasses.
 */
package com.renrilin.swt.form;

import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.widgets.Text;

/**
 * A text field showing a number (long) of a model; an empty or unreadable text reads as null.
 */
public abstract class ModelFormFieldTextLong<M> extends ModelFormField<M, Text, Long> {

	public ModelFormFieldTextLong(Text control) {
		this(null, control);
	}

	public ModelFormFieldTextLong(M model, Text control) {
		super(model, control);
	}

	@Override
	protected void setValueInControl(Long value) {
		SWTUtil.setText(getControl(), value == null ? "" : value.toString());
	}

	@Override
	public Long getValueFromControl() {
		try {
			// Surrounding spaces are ignored: " 12 " reads as 12, while "" or "12a" throw
			// NumberFormatException and read as null.
			return Long.valueOf(getControl().getText().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
