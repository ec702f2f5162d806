/*
 * Wraps an SWT spinner and keeps its own minimum and maximum. Whenever either bound changes, both
 * are reapplied in sorted order, so the bounds may be given in either order.
 */
package com.ixlatra.desktop.components;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A number chooser: an SWT spinner whose range runs between the two bounds given, whichever of them is the larger
 * (a priority spinner counts down from its maximum 1 to its minimum, the number of sets).
 */
public class Spinner extends Composite {

	private final org.eclipse.swt.widgets.Spinner spinner;
	/**
	 * Defaults of 0 and 100 apply until the setters are called.
	 */
	private int minimum = 0;
	private int maximum = 100;

	public Spinner(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		spinner = new org.eclipse.swt.widgets.Spinner(this, SWT.BORDER);
	}

	public void setMinimum(int minimum) {
		this.minimum = minimum;
		applyRange();
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
		applyRange();
	}

	private void applyRange() {
		int selection = spinner.getSelection();
		// The smaller bound becomes the spinner's low end: a minimum of 5 and a maximum of 1 give
		// a range from 1 to 5.
		int low = Math.min(minimum, maximum);
		int high = Math.max(minimum, maximum);
		// The current selection is clamped into the new range, so 7 in a range of 1 to 5 becomes
		// 5; no digits, and steps of 1.
		spinner.setValues(Math.max(low, Math.min(high, selection)), low, high, 0, 1, 1);
	}

	public int getSelection() {
		return spinner.getSelection();
	}

	public void setSelection(int value) {
		spinner.setSelection(value);
	}

	public void addModifyListener(ModifyListener listener) {
		spinner.addModifyListener(listener);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		spinner.setEnabled(enabled);
	}
}
