/*
 * Animates dots with a display timer that reschedules itself. start posts one runnable that
 * updates the label and queues itself again every PERIOD milliseconds while running is true; stop
 * clears the flag and blanks the label.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A text that shows work going on: while started, one to three dots run after it; stopped, it is blank.
 */
public class EllipsesLabel extends AppComposite {

	private static final int PERIOD = 500;

	private final Label label;
	private String text = "";
	private boolean running = false;
	private int dots = 0;

	public EllipsesLabel(Composite parent) {
		super(parent, null, SWT.NONE);
		setLayout(new FillLayout());
		label = new Label(this, SWT.NONE);
	}

	/**
	 * @param key the text's key
	 */
	public void setText(String key) {
		// A new text shows from the next tick on.
		this.text = CPText.getString(key);
	}

	public void start() {
		// A start while already running is ignored rather than posting a second timer.
		if (running) {
			return;
		}
		running = true;
		getDisplay().timerExec(0, new Runnable() {
			public void run() {
				// The chain ends at the first tick after stop, or once the label is disposed.
				if (!running || label.isDisposed()) {
					return;
				}
				// dots cycles 1, 2, 3, 1: from 0 it becomes 1, and from 3 it becomes 3 % 3 + 1 =
				// 1, and substring then shows that many dots.
				dots = dots % 3 + 1;
				label.setText(text + "...".substring(0, dots));
				getDisplay().timerExec(PERIOD, this);
			}
		});
	}

	public void stop() {
		running = false;
		if (!label.isDisposed()) {
			label.setText("");
		}
	}
}
