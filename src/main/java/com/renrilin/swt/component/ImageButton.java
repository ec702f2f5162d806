/*
 * Draws the skin's image at the top-left corner of a double-buffered canvas and turns a mouse
 * press followed by a release into an SWT.Selection event, which addSelectionListener hooks typed
 * listeners onto. The preferred size is the image's size, so the button is as big as its picture
 * unless a hint overrides it. Swapping the skin redraws but does not relayout.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * A button drawn as the image of its skin. A press and release on it sends SWT.Selection.
 */
public class ImageButton extends Canvas {

	private ImageSkin.ButtonSkin skin;
	/**
	 * Set on any mouse-down on the canvas and cleared on every mouse-up, so a release without an
	 * earlier press here sends nothing.
	 */
	private boolean pressed;

	public ImageButton(Composite parent, ImageSkin.ButtonSkin skin) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.skin = skin;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (ImageButton.this.skin != null && ImageButton.this.skin.getImage() != null) {
					e.gc.drawImage(ImageButton.this.skin.getImage(), 0, 0);
				}
			}
		});
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
				pressed = true;
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// The release fires only while enabled; the Event sent is a new one with no fields
				// filled in.
				if (pressed && isEnabled()) {
					notifyListeners(SWT.Selection, new Event());
				}
				pressed = false;
			}
		});
	}

	public void setSkin(ImageSkin.ButtonSkin skin) {
		this.skin = skin;
		redraw();
	}

	public void addSelectionListener(SelectionListener l) {
		// TypedListener wraps the SelectionListener so that the untyped SWT.Selection sent on
		// release reaches widgetSelected.
		addListener(SWT.Selection, new TypedListener(l));
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Without a skin image the size falls back to the Canvas default.
		if (skin == null || skin.getImage() == null) {
			return super.computeSize(wHint, hHint, changed);
		}
		Rectangle b = skin.getImage().getBounds();
		return new Point(wHint == SWT.DEFAULT ? b.width : wHint, hHint == SWT.DEFAULT ? b.height : hHint);
	}
}
