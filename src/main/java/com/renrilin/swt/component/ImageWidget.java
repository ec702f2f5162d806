/*
 * Paints one fixed image centered in the canvas and reports the image's size as its preferred
 * size. With a null image nothing is drawn and the preferred size is 0 by 0 unless a hint is
 * given.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Shows one image, centered, at its own size.
 */
public class ImageWidget extends Canvas {

	private final Image image;

	public ImageWidget(Composite parent, Image image, int style) {
		super(parent, style);
		this.image = image;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (ImageWidget.this.image != null) {
					Rectangle area = getClientArea();
					Rectangle b = ImageWidget.this.image.getBounds();
					// Integer halves of the spare room center the image: a 40-wide image in a
					// 100-wide area lands at x = 30, and a larger image gets a negative offset and
					// is cut evenly on both sides.
					e.gc.drawImage(ImageWidget.this.image, (area.width - b.width) / 2, (area.height - b.height) / 2);
				}
			}
		});
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Rectangle b = image != null ? image.getBounds() : new Rectangle(0, 0, 0, 0);
		return new Point(wHint == SWT.DEFAULT ? b.width : wHint, hHint == SWT.DEFAULT ? b.height : hHint);
	}
}
