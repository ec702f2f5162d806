/*
 * Wraps a target so that events reach its handleEvent on the widget's display thread. An event
 * already on that thread is handled at once; one from any other thread is queued with asyncExec.
 */
package com.renrilin.swt.util;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * A listener that hands each event to the handleEvent overload of its target on the SWT thread of the given widget.
 * Events sent from other threads are queued to that thread; events that arrive after the widget is disposed are
 * dropped.
 */
public class UIListener extends Listener {

	private final Widget widget;

	public UIListener(Object target, Widget widget) {
		super(target);
		this.widget = widget;
	}

	@Override
	public void handleEvent(final IEvent event) {
		if (widget.isDisposed()) {
			return;
		}
		Display display = widget.getDisplay();
		if (display.getThread() == Thread.currentThread()) {
			super.handleEvent(event);
		} else {
			// The queued delivery does not wait. The disposed check is repeated on the UI thread
			// because the widget may be disposed before the queued run starts.
			display.asyncExec(new Runnable() {
				public void run() {
					if (!widget.isDisposed()) {
						// The qualified super call reaches the inherited handleEvent from inside
						// the anonymous Runnable.
						UIListener.super.handleEvent(event);
					}
				}
			});
		}
	}
}
