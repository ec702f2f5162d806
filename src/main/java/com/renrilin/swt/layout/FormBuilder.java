/*
 * Gives a form's composite a FormLayout and hands out builders, one for the layout itself and one
 * per control for its FormData. A template builder, when set, passes its spacing to every control
 * builder made after that. Set it before placing controls, because builders made earlier keep
 * their own spacing.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Control;

/**
 * A form laid out with a FormLayout: each widget is placed by attaching its sides, see {@link #layout(Control)}.
 */
public class FormBuilder extends AbstractFormBuilder {

	private FormLayoutDataBuilder template;

	public FormBuilder(AppComposite composite) {
		super(composite);
		// An existing FormLayout is kept along with its margins and spacing. Any other layout, or
		// none, is replaced.
		if (!(composite.getLayout() instanceof FormLayout)) {
			composite.setLayout(new FormLayout());
		}
	}

	/**
	 * @return the builder of the control's attachments in this form
	 */
	public FormLayoutDataBuilder layout(Control control) {
		FormLayoutDataBuilder b = new FormLayoutDataBuilder(control);
		if (template != null) {
			// Only the spacing is copied from the template, not its attachments or size. With
			// template spacing 5 and 8, the new builder's after() offsets the left side by 5 and
			// the top by 8.
			b.spacing(template.getSpacingX(), template.getSpacingY());
		}
		return b;
	}

	/**
	 * The builders of this form's controls take the template's spacing.
	 */
	public void setFormLayoutDataBuilder(FormLayoutDataBuilder template) {
		this.template = template;
	}

	/**
	 * @return the builder of this form's layout
	 */
	public FormLayoutBuilder layout() {
		return new FormLayoutBuilder(getComposite());
	}
}
