/*
 * Draws a horizontal progress indicator from two child composites in a form layout. The left child
 * spans from the left edge to a percentage of the width and shows the skin's foreground; the right
 * child fills the rest and shows either the remainder or the indeterminate look. setStyle applies
 * the skin to both children and layoutBar moves the left child's right attachment; each setter
 * does nothing when its value is unchanged.
 */
package com.renrilin.swt.component;

import com.renrilin.logging.Format42;
import com.renrilin.swt.component.ImageSkin.ProgressSkin;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Button;

/**
 * Two side-by-side composites painted by a skin, using either images or colors. The left part shows the progress, the
 * right part shows the remainder or the indeterminate state.
 */
public class ProgressBar extends AppComposite {
	private static final Logger log = Logger.getLogger(ProgressBar.class.getName());

	private static final int DEFAULT_HEIGHT = 12;

	// Configuration variables
	private ProgressSkin skin = new ProgressSkin();

	// Form
	final FormBuilder form = new FormBuilder(this);
	private final AppComposite left;
	private final AppComposite right;

	// Data variables
	private boolean indeterminate = false;
	private int percentComplete = 0;

	public ProgressBar(AppComposite parent) {
		this(parent, null, SWT.NONE);
	}

	public ProgressBar(AppComposite parent, ProgressSkin skin) {
		this(parent, skin, SWT.NONE);
	}

	/**
	 * A supplied skin is asserted to be image based; passing null keeps the field's freshly built
	 * ProgressSkin.
	 */
	public ProgressBar(AppComposite parent, ProgressSkin skin, int style) {
		super(parent, parent.getId(), style);

		if (skin != null) {
			this.skin = skin;
			assert this.skin.isImage();
		}

		left = form.createChild();
		form.layout(left)
			.leftEdge()
			.topEdge()
			.right(new FormAttachment(0))
			.bottomEdge();

		// Right side is behavior, indeterminate or certain
		right = form.createChild();
		// The right child is attached to the left child's right side, so it always takes whatever
		// width the left child leaves.
		form.layout(right)
			.leftEdge(left)
			.topEdge()
			.rightEdge()
			.bottomEdge();

		// Colors or images are applied before the first layout, which starts with an empty left
		// side since percentComplete is 0.
		setStyle();
		layoutBar();
	}

	/**
	 * FormAttachment(n) puts the edge at n out of 100 of the width, so 25 gives the left child a
	 * quarter and the right child the rest; indeterminate collapses the left child to zero so the
	 * right child covers the whole bar.
	 */
	private void layoutBar() {
		if (indeterminate) {
			form.layout(left)
				.right(new FormAttachment(0));
		} else {
			// percentComplete is 0-100
			form.layout(left)
				.right(new FormAttachment(percentComplete));
		}

		layout(true, true);
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	/**
	 * 
	 * @param lPercentComplete
	 *            - Set {0..100} percent
	 */
	public void setPercentComplete(int lPercentComplete) {
		assert lPercentComplete >= 0 && lPercentComplete <= 100;
		if (percentComplete != lPercentComplete) {
			percentComplete = lPercentComplete;
			layoutBar();
		}
	}

	/**
	 * 
	 * @param lPercentComplete
	 *            - Set {0.0...1.0} progress
	 * @return true if the value changed
	 */
	public boolean setPercentComplete(double lPercentComplete) {
		assert lPercentComplete >= 0 && lPercentComplete <= 1 : "percentComplete=" + lPercentComplete;

		boolean changed = false;
		// The fraction is truncated, not rounded: 0.999 becomes 99, and only 1.0 gives 100.
		int percent = (int) (lPercentComplete * 100);
		if (percentComplete != percent) {
			percentComplete = percent;
			layoutBar();
			changed = true;
		}
		return changed;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	/**
	 * Switching mode needs a repaint, since the right child swaps between indeterminate and
	 * background looks, and a relayout, since the left child's width changes.
	 */
	public boolean setIndeterminate(boolean indeterminate) {
		boolean changed = false;
		if (indeterminate != this.indeterminate) {
			if (log.isLoggable(Level.FINEST)) {
				log.finest(getClass().getSimpleName() + "@" + hashCode() + " - CHANGED TYPE - indeterminate=" + indeterminate);
			}

			this.indeterminate = indeterminate;
			setStyle();
			layoutBar();
			changed = true;
		}
		return changed;
	}

	/**
	 * Replaces the skin and repaints both sides of the bar with it.
	 * 
	 * @param skin
	 * @return true if the skin changed
	 */
	public boolean setSkin(ProgressSkin skin) {
		boolean changed = false;
		// Skins are compared by identity, so an equal but distinct skin object still counts as a
		// change; only painting changes, so no relayout follows.
		if (this.skin != skin) {
			if (log.isLoggable(Level.FINEST)) {
				log.finest(getClass().getSimpleName() + "@" + hashCode() + " - CHANGED SKIN - " + skin.hashCode());
			}

			this.skin = skin;
			setStyle();
			changed = true;
		}
		return changed;
	}

	private void setStyle() {
		if (skin.isImage()) {
			left.setBackgroundImage(skin.getForegroundImage());
			if (indeterminate)
				right.setBackgroundImage(skin.getIndeterminateImage());
			else
				right.setBackgroundImage(skin.getBackgroundImage());
		} else {
			// The background image is cleared first because a set image would cover the color.
			left.setBackgroundImage(null);
			left.setBackground(skin.getForegroundColor());
			if (indeterminate) {
				right.setBackgroundImage(null);
				right.setBackground(skin.getIndeterminateColor());
			} else {
				right.setBackgroundImage(null);
				right.setBackground(skin.getBackgroundColor());
			}
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point p = super.computeSize(wHint, hHint, changed);

		// Only the height is replaced, and only when the caller leaves it free: image skins take
		// the indeterminate image's height, color skins use DEFAULT_HEIGHT.
		if (skin.isImage()) {
			if (hHint == SWT.DEFAULT)
				p.y = skin.getIndeterminateImage()
					.getBounds().height;
		} else {
			if (hHint == SWT.DEFAULT)
				p.y = DEFAULT_HEIGHT;
		}

		return p;
	}

	// **************************************************************************************
	// Static test main
	// **************************************************************************************

	public static void main(String[] args) {
		// Logging starts at FINEST, the level of the setters' change messages.
		Format42.start(Level.FINEST);

		AppComposite app = AppComposite.createApp();
		final ProgressBar bar = new ProgressBar(app);
		bar.setPercentComplete(25);

		Button b = new Button(app, SWT.NONE);
		b.setText("Increase");
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each click adds 2 points to the current value, which starts at 25.
				int percent = bar.getPercentComplete() + 2;
				bar.setPercentComplete(percent);
			}
		});

		b = new Button(app, SWT.NONE);
		b.setText("Toggle Indeterminate");
		b.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				bar.setIndeterminate(!bar.isIndeterminate());
			}
		});

		new GridLayoutDataBuilder(bar).fill(true, false);

		app.getShell()
			.setSize(210, 250);

		app.run();
	}
}
