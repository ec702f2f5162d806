/*
 * Keeps a model value and a control in step. update copies the model's value into the control and
 * remembers it as shown, getValue reads the control back, and isModified compares the control with
 * the model's current value. Subclasses supply only the three conversions. The shown value lets
 * update tell whether the user has edited the control since the last copy.
 */
package com.renrilin.swt.form;

import org.eclipse.swt.widgets.Control;

/**
 * A form field that shows one value of a model in a control: {@link #update(boolean)} puts the model's value in the
 * control, {@link #getValue()} reads the control, {@link #isModified()} tells whether the two differ.
 * 
 * @param <M>
 *            the model
 * @param <C>
 *            the control
 * @param <V>
 *            the value
 */
public abstract class ModelFormField<M, C extends Control, V> {

	/**
	 * Not final: setModel swaps it and forces the control to take the new model's value.
	 */
	private M model;
	private final C control;
	/** The model's value last put in the control. */
	private V shown;

	public ModelFormField(M model, C control) {
		this.model = model;
		this.control = control;
	}

	public C getControl() {
		return control;
	}

	public M getModel() {
		return model;
	}

	/**
	 * Shows another model: its value replaces the control's.
	 */
	public void setModel(M model) {
		this.model = model;
		update(true);
	}

	protected abstract V getValueFromModel(M model);

	protected abstract void setValueInControl(V value);

	public abstract V getValueFromControl();

	public V getValue() {
		return getValueFromControl();
	}

	/**
	 * Puts the model's value in the control: always when forced, else only when the user has not changed the value
	 * shown (a model update does not overwrite an edit).
	 */
	public void update(boolean force) {
		if (model == null || control.isDisposed()) {
			return;
		}
		// While shown is null, as before the first update or after the model gave null, every
		// update copies. Otherwise the model's value is copied only while the control still holds
		// the shown value, so an edit is kept.
		if (force || shown == null || same(shown, getValueFromControl())) {
			shown = getValueFromModel(model);
			setValueInControl(shown);
		}
	}

	/**
	 * @return whether the control's value differs from the model's (false without a model)
	 */
	public boolean isModified() {
		if (model == null || control.isDisposed()) {
			return false;
		}
		// Compares with the model's value as it is now, not with shown, so a model change that has
		// not been copied yet also counts as modified.
		return !same(getValueFromModel(model), getValueFromControl());
	}

	/**
	 * Whether the control holds no value (nothing typed).
	 */
	public boolean isEmpty() {
		V value = getValueFromControl();
		// Goes through toString, so an unchecked box (false) or a 0 is not empty; only null or
		// blank text is.
		return value == null || value.toString().trim().isEmpty();
	}

	/**
	 * Null-safe equality, where two nulls count as the same.
	 */
	private static boolean same(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
