/*
 * Stacks a bordered single-line text field above a caption label in a one-column grid with no
 * margins and one pixel between them; the field stretches across the full width.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A text field with a small label under it that names it ("First name" under a name field).
 */
public class LabeledText extends Composite {

	private final Text text;

	public LabeledText(Composite parent, String label) {
		super(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 1;
		setLayout(layout);
		text = new Text(this, SWT.BORDER | SWT.SINGLE);
		// Only the field grabs horizontal space; the caption keeps its own size.
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Label l = new Label(this, SWT.NONE);
		l.setText(label);
	}

	/**
	 * Exposed so callers can listen on the field itself, as the form builder does for its modify
	 * event.
	 */
	public Text getTextControl() {
		return text;
	}

	public String getText() {
		return text.getText();
	}

	/** A null text is empty. */
	public void setText(String value) {
		SWTUtil.setText(text, value);
	}
}
