/*
 * Wraps a read-only, wrapping, multi-line Text that fills the composite, so the text looks like a
 * label but can still be selected and copied. Null becomes an empty string both in the constructor
 * and in setText.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text that wraps and whose words can be selected and copied (an address, an email), looking like a label.
 */
public class TextComposite extends Composite {

	private final Text text;

	public TextComposite(Composite parent, String value) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI);
		text.setText(value == null ? "" : value);
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String value) {
		text.setText(value == null ? "" : value);
	}
}
