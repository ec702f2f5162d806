/*
 * Extends the base grid form so that nested forms, layout data and extra controls keep the
 * desktop's behavior. Child forms are again CPGridFormBuilders. layout(Control) returns a
 * CPGridLayoutDataBuilder so callers can chain compact(). The bandwidth selector and spinner turn
 * their own change events into this form's modify events, so one form listener sees every edit.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The desktop's grid form: a {@link GridFormBuilder} whose control builder can also make a child composite's own grid
 * compact.
 */
public class CPGridFormBuilder extends GridFormBuilder {

	public CPGridFormBuilder(AppComposite composite) {
		super(composite);
	}

	/**
	 * A desktop grid form in the next cell of this one.
	 */
	@Override
	public GridFormBuilder createForm(int columns, int style) {
		// Building the child as a CPGridFormBuilder keeps the desktop methods available in nested
		// forms; a base GridFormBuilder would lose them.
		CPGridFormBuilder form = new CPGridFormBuilder(createChild(null, style));
		// The new form's grid gets the requested number of columns.
		form.layout().columns(columns);
		return form;
	}

	/**
	 * A note: the text of the key, small and faded.
	 */
	public Label createNoteLabel(String key) {
		// Wrapped, so a long note breaks into lines instead of widening the cell.
		Label label = createLabel(key, SWT.WRAP);
		label.setFont(CPFont.SMALL);
		label.setForeground(CPColor.FADED_TEXT);
		return label;
	}

	/**
	 * A bandwidth choice (its changes are this form's modify events).
	 */
	public BandwidthSelector createBandwidthSelector(String name) {
		final BandwidthSelector selector = new BandwidthSelector(getComposite(), name);
		// Only a selection in the combo is forwarded; other changes inside the selector send no
		// modify event.
		selector.getCombo().addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				sendModifyEvent(selector);
			}
		});
		return add(selector);
	}

	/**
	 * A number chooser in the next cell (its changes are this form's modify events).
	 */
	public com.ixlatra.desktop.components.Spinner createSpinner() {
		final com.ixlatra.desktop.components.Spinner spinner = new com.ixlatra.desktop.components.Spinner(getComposite());
		// Every modify of the spinner's value sends a modify event for the spinner.
		spinner.addModifyListener(e -> sendModifyEvent(spinner));
		return add(spinner);
	}

	public SubmitForm createSubmitRow(String buttonKey) {
		// Defaults to the UNDO cancel mode.
		return createSubmitRow(buttonKey, SubmitForm.CancelMode.UNDO);
	}

	/**
	 * The form's submit row (message line, cancel or undo, the button of the key) in the next cell.
	 */
	public SubmitForm createSubmitRow(String buttonKey, SubmitForm.CancelMode mode) {
		return new SubmitForm(getComposite(), buttonKey, mode);
	}

	@Override
	public CPGridLayoutDataBuilder layout(Control control) {
		// The base call applies the default layout data first. The returned builder is a new
		// CPGridLayoutDataBuilder on the same control, which adds compact().
		super.layout(control);
		return new CPGridLayoutDataBuilder(control);
	}
}
