/*
 * Paints its own background, border and title in a paint listener, and shrinks the client area so
 * that children sit inside the border and below the title. getClientArea and computeTrim use the
 * same insets: border width plus PADDING on each side, with the title height added at the top.
 * Because the two agree, a layout's preferred size matches the space the children get. The setters
 * only store and redraw, so a change that alters the insets needs a relayout by the caller.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A group drawn by itself: a fill color, a border of a color and width, and a title above the content. The content
 * is laid out inside the border, below the title.
 */
public class StyleableGroup extends AppComposite {

	/**
	 * Pixels between the border and the title or the content, on every side.
	 */
	private static final int PADDING = 6;

	private Color fillColor;
	private Color borderColor;
	private int borderWidth = 1;
	private Font titleFont;
	private Color titleColor;
	private String title;

	public StyleableGroup(Composite parent) {
		this(parent, null);
	}

	public StyleableGroup(Composite parent, String id) {
		this(parent, id, SWT.NONE);
	}

	public StyleableGroup(Composite parent, String id, int style) {
		super(parent, id, style);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	private void paint(GC gc) {
		// super is needed because this class's getClientArea returns the inner area, while
		// painting covers the full area.
		Rectangle size = super.getClientArea();
		if (fillColor != null) {
			gc.setBackground(fillColor);
			gc.fillRectangle(size);
		}
		if (borderColor != null && borderWidth > 0) {
			gc.setForeground(borderColor);
			gc.setLineWidth(borderWidth);
			// The rectangle is moved in by half the line width and shrunk by the whole width so
			// the thick line stays inside the area; with a width of 3 it starts at 1 and is 3
			// pixels narrower and shorter.
			int half = borderWidth / 2;
			gc.drawRectangle(size.x + half, size.y + half, size.width - borderWidth, size.height - borderWidth);
		}
		if (title != null) {
			if (titleFont != null)
				gc.setFont(titleFont);
			if (titleColor != null)
				gc.setForeground(titleColor);
			// The title sits at the same inset as the content and is drawn with a transparent
			// background over the fill.
			gc.drawText(title, borderWidth + PADDING, borderWidth + PADDING, true);
		}
	}

	private int getTitleHeight() {
		if (title == null)
			return 0;
		GC gc = new GC(this);
		try {
			if (titleFont != null)
				gc.setFont(titleFont);
			// Text height plus one PADDING, which is the gap between the title and the content.
			return gc.textExtent(title).y + PADDING;
		} finally {
			gc.dispose();
		}
	}

	@Override
	public Rectangle getClientArea() {
		Rectangle area = super.getClientArea();
		int inset = borderWidth + PADDING;
		// With border 1, PADDING 6 and a 15-pixel title, the inset is 7 and the top is 7 + 15 + 6
		// = 28, so a 200 by 100 area leaves 186 by 65 for the children.
		int top = inset + getTitleHeight();
		// Clamped at 0 so that a group smaller than its insets reports an empty area rather than a
		// negative one.
		return new Rectangle(area.x + inset, area.y + top, Math.max(0, area.width - 2 * inset),
			Math.max(0, area.height - top - inset));
	}

	@Override
	public Rectangle computeTrim(int x, int y, int width, int height) {
		Rectangle trim = super.computeTrim(x, y, width, height);
		int inset = borderWidth + PADDING;
		int top = inset + getTitleHeight();
		int titleWidth = 0;
		if (title != null) {
			GC gc = new GC(this);
			try {
				if (titleFont != null)
					gc.setFont(titleFont);
				titleWidth = gc.textExtent(title).x;
			} finally {
				gc.dispose();
			}
		}
		// The width is at least the title width plus both insets, so narrow content still leaves
		// room for the whole title.
		return new Rectangle(trim.x - inset, trim.y - top, Math.max(trim.width + 2 * inset, titleWidth + 2 * inset),
			trim.height + top + inset);
	}

	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
		setBackground(fillColor);
		redraw();
	}

	public void setBorderColor(Color borderColor) {
		this.borderColor = borderColor;
		redraw();
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
		redraw();
	}

	public void setTitleFont(Font titleFont) {
		this.titleFont = titleFont;
		redraw();
	}

	public void setTitleColor(Color titleColor) {
		this.titleColor = titleColor;
		redraw();
	}

	public void setTitle(String title) {
		this.title = title;
		redraw();
	}
}
