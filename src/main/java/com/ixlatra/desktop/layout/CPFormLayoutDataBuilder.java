/*
 * Creates the desktop's data-builder template with the base builder's defaults, adding no settings
 * of its own.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.FormLayoutDataBuilder;

/**
 * The desktop's default attachments of a form's controls: a template (its spacing) that a form's builders take
 * (FormBuilder.setFormLayoutDataBuilder).
 */
public class CPFormLayoutDataBuilder extends FormLayoutDataBuilder {

	public CPFormLayoutDataBuilder() {
		super();
	}
}
