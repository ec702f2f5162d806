package com.ixlatra.desktop.components;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.swt.component.Dialog;

import org.eclipse.swt.widgets.Shell;

/**
 * The desktop's modal dialog: a {@link Dialog} that also sends events to the listeners added to it.
 */
public abstract class CPDialog extends Dialog {

	private final Publisher publisher = new Publisher();

	public CPDialog(Shell parent, String id, int style) {
		super(parent, id, style);
	}

	@SuppressWarnings("rawtypes")
	public void addListener(IListener l, Class eventClassType) {
		publisher.addListener(l, eventClassType);
	}

	@SuppressWarnings("rawtypes")
	public void addListener(IListener l, Class... eventClassTypes) {
		publisher.addListener(l, eventClassTypes);
	}

	public void removeListener(IListener l) {
		publisher.removeListener(l);
	}

	public void sendEvent(IEvent event) {
		publisher.send(event);
	}
}
