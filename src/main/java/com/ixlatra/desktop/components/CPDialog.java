/*
 * Adds a private publisher to the library dialog, so code that opens the dialog can listen for the
 * events it sends. It also adds a helper that joins errors into one message box.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.Errors;

import java.util.Collection;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.swt.component.Dialog;

import org.eclipse.swt.widgets.Shell;

/**
 * The desktop's modal dialog: a {@link Dialog} that also sends events to the listeners added to it.
 */
public abstract class CPDialog extends Dialog {

	/**
	 * Each dialog has its own publisher, so events reach only the listeners added to this dialog.
	 */
	private final Publisher publisher = new Publisher();

	public CPDialog(Shell parent, String id) {
		super(parent, id);
	}

	public CPDialog(Shell parent, String id, int style) {
		super(parent, id, style);
	}

	/**
	 * Whether the dialog's window was closed (false before it opens).
	 */
	public boolean isDisposed() {
		// getShell is null until the dialog's window exists, so a dialog that was never opened
		// counts as not disposed.
		return getShell() != null && getShell().isDisposed();
	}

	/**
	 * Shows the errors' texts, one a line, in a message box over the dialog.
	 */
	public void showErrors(Collection<CPErrors.Error> errors) {
		// Nothing is shown for null or for no errors.
		if (errors == null || errors.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (CPErrors.Error error : errors) {
			if (sb.length() > 0)
				sb.append('\n');
			// Each error is turned into its text by Errors.get; two errors give two lines joined
			// by one newline, with no trailing newline.
			sb.append(Errors.get(error));
		}
		// Falls back to the parent shell when the dialog's own shell does not exist yet.
		CPMessageBox mb = new CPMessageBox(getShell() != null ? getShell() : getParent());
		mb.setTitle(getString("title")).setMessage(sb.toString());
		mb.open();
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
