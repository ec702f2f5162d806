/*
 * Builds a form on a GridLayout, making sure the composite has one, and hands out GridData
 * builders for controls, fields and nested forms. Widgets themselves come from the base builder.
 * This class adds sized text inputs, a progress bar, blank cells and nested grid forms. With auto
 * flush on, every layout(Control) call also asks for a deferred layout of that control.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ProgressBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A form laid out in a grid (one column unless set with {@link #layout()}): the widgets fill the cells in creation
 * order, row by row.
 */
public class GridFormBuilder extends AbstractFormBuilder {

	private boolean autoFlush = false;

	public GridFormBuilder(AppComposite composite) {
		super(composite);
		// The builder is made only to install a GridLayout when the composite has none.
		new GridLayoutBuilder(composite);
	}

	/**
	 * @return the builder of this form's grid
	 */
	public GridLayoutBuilder layout() {
		return new GridLayoutBuilder(getComposite());
	}

	/**
	 * @return the builder of the control's place in this form's grid
	 */
	public GridLayoutDataBuilder layout(Control control) {
		if (autoFlush) {
			// Changes made through the returned builder are laid out when the event loop next runs.
			getComposite().layout(new Control[] { control }, SWT.DEFER);
		}
		return new GridLayoutDataBuilder(control);
	}

	/**
	 * @return the builder of the place of the field's control in this form's grid
	 */
	public GridLayoutDataBuilder layout(com.renrilin.swt.form.ModelFormField<?, ?, ?> field) {
		// This delegates to the Control overload, so auto flush also applies to fields and nested
		// forms.
		return layout(field.getControl());
	}

	/**
	 * @return the builder of the place of the other form's composite in this form's grid
	 */
	public GridLayoutDataBuilder layout(AbstractFormBuilder form) {
		return layout(form.getComposite());
	}

	/**
	 * When on, each change made through {@link #layout(Control)} is laid out without a call to layout().
	 */
	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

	/**
	 * Leaves the next cell empty.
	 */
	public void skip() {
		// An empty Label fills one cell in creation order, which pushes the next widget one cell
		// along.
		new Label(getComposite(), SWT.NONE);
	}

	/**
	 * @param width
	 *            the preferred width in pixels
	 */
	public Text createTextInput(int width) {
		Text text = createTextInput();
		// A width hint with SWT.DEFAULT as the height leaves the height to the control.
		layout(text).size(width, SWT.DEFAULT);
		return text;
	}

	/**
	 * @param width
	 *            the preferred width in pixels
	 */
	public Text createPasswordInput(int width) {
		Text text = createPasswordInput();
		layout(text).size(width, SWT.DEFAULT);
		return text;
	}

	public ProgressBar createProgress() {
		return add(new ProgressBar(getComposite()));
	}

	/**
	 * A form in the next cell of this one, with its own grid of the given number of columns.
	 */
	public GridFormBuilder createForm(int columns) {
		return createForm(columns, SWT.NONE);
	}

	public GridFormBuilder createForm(int columns, int style) {
		// The child composite takes the next cell of this grid. The new builder gives it its own
		// GridLayout, and only then is the column count set.
		GridFormBuilder form = new GridFormBuilder(createChild(null, style));
		form.layout().columns(columns);
		return form;
	}
}
