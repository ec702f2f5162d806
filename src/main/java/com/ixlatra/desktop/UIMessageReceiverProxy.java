/*
 * Moves message delivery onto the SWT UI thread: calls made on that thread are delivered directly,
 * and calls from any other thread are queued.
 */
package com.ixlatra.desktop;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;

import org.eclipse.swt.widgets.Display;

/**
 * Hands each message to the target's receiveMessage overload for its class, on the display's UI thread. Messages that
 * arrive after the display is disposed are dropped.
 */
public class UIMessageReceiverProxy extends MessageReceiverProxy {

	private final Display display;

	public UIMessageReceiverProxy(Object target, Display display) {
		super(target);
		this.display = display;
	}

	@Override
	public void receiveMessage(final IMessage message) {
		// A null display also drops the message.
		if (display == null || display.isDisposed()) {
			return;
		}
		if (display.getThread() == Thread.currentThread()) {
			super.receiveMessage(message);
		} else {
			// asyncExec does not wait, so the sending thread is never blocked by the UI; queued
			// messages run later, in the order they were posted.
			display.asyncExec(new Runnable() {
				public void run() {
					UIMessageReceiverProxy.super.receiveMessage(message);
				}
			});
		}
	}
}
