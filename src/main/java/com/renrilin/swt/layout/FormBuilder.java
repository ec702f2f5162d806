package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Control;

/**
 * A form laid out with a FormLayout: each widget is placed by attaching its sides, see {@link #layout(Control)}.
 */
public class FormBuilder extends AbstractFormBuilder {

	public FormBuilder(AppComposite composite) {
		super(composite);
		if (!(composite.getLayout() instanceof FormLayout)) {
			composite.setLayout(new FormLayout());
		}
	}

	/**
	 * @return the builder of the control's attachments in this form
	 */
	public FormLayoutDataBuilder layout(Control control) {
		return new FormLayoutDataBuilder(control);
	}

	/**
	 * @return the builder of this form's layout
	 */
	public FormLayoutBuilder layout() {
		return new FormLayoutBuilder(getComposite());
	}
}
