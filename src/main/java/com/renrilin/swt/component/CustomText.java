/*
 * Shows a single line of text in a label that fills the composite, shortening it again whenever
 * the text, the trim side, the font or the size changes. Each of those changes ends in refresh,
 * which measures the client width with a GC on the label and asks SWTUtil.trim for a string that
 * fits. The full text stays in the label's tool tip.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * One line of text that is shortened with "..." to the width it gets (at its start, middle or end: setTrim); the
 * whole text shows as its tool tip.
 */
public class CustomText extends Composite {

	private final Label label;
	/**
	 * Kept apart from the label's text, which holds only the shortened form; never null, since
	 * setText turns null into an empty string.
	 */
	private String text = "";
	private SWTUtil.TextTrim trim = SWTUtil.TextTrim.RIGHT;

	public CustomText(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		label = new Label(this, SWT.NONE);
		// Each resize shortens the text again, so the shown text follows the width the layout
		// hands out.
		addListener(SWT.Resize, e -> refresh());
	}

	public void setTrim(SWTUtil.TextTrim trim) {
		this.trim = trim;
		refresh();
	}

	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value == null ? "" : value;
		label.setToolTipText(text);
		refresh();
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The label measures and draws with its own font, so it must get the font before refresh
		// measures.
		label.setFont(font);
		refresh();
	}

	@Override
	public void setForeground(Color color) {
		super.setForeground(color);
		label.setForeground(color);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(label);
		try {
			// The preferred width is the untrimmed text width plus 2 pixels, so a layout that
			// honours it shows the whole text; a 100-pixel text asks for 102.
			Point p = gc.textExtent(text);
			return new Point(wHint != SWT.DEFAULT ? wHint : p.x + 2, hHint != SWT.DEFAULT ? hHint : p.y);
		} finally {
			gc.dispose();
		}
	}

	private void refresh() {
		int width = getClientArea().width;
		String shown = text;
		// Before the first layout the width is 0, and the text is shown untrimmed instead of being
		// trimmed to nothing.
		if (width > 0) {
			GC gc = new GC(label);
			try {
				shown = SWTUtil.trim(gc, text, width, trim);
			} finally {
				gc.dispose();
			}
		}
		// Skips setText when the shortened text is unchanged, as after a resize that keeps the
		// same fit.
		if (!shown.equals(label.getText())) {
			label.setText(shown);
		}
	}
}
