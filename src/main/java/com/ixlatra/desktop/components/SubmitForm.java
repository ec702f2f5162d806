/*
 * Builds a grid row of a message label, an optional cancel or undo button and a submit button, and
 * relays button clicks to listeners as form events through a private publisher. The message label
 * shows either errors in the error colour or a warning in soft black, and the warning flag records
 * which one was shown last. The submit button becomes the shell's default button; setLoading and
 * setEnabled control it.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.event.Publisher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The bottom row of a form: a message line for errors, then an optional cancel button and the submit button. The
 * buttons send {@link FormEvent.SubmitEvent} and {@link FormEvent.CancelEvent} to the listeners.
 */
public class SubmitForm extends AppComposite {

	public enum CancelMode {
		/** No cancel button. */
		NONE,
		/** A cancel button ("button.cancel"). */
		CANCEL,
		/** An undo button ("button.undo"). */
		UNDO
	}

	private final Publisher publisher = new Publisher();
	private final Label message;
	private final Button submit;
	/**
	 * True only while the message line holds a warning from showWarning; every other message
	 * method clears it.
	 */
	private boolean warning;

	public SubmitForm(Composite parent, String buttonKey, CancelMode mode) {
		this(parent, buttonKey, mode, SWT.NONE);
	}

	public SubmitForm(Composite parent, String buttonKey, CancelMode mode, int style) {
		super(parent, SubmitForm.class.getSimpleName(), style);
		GridFormBuilder form = new GridFormBuilder(this);
		// One column per widget: the message and submit, plus one for the cancel button when the
		// mode has one.
		form.layout().columns(mode == CancelMode.NONE ? 2 : 3).margin(0, 0);

		message = form.createLabel(null, SWT.WRAP);
		message.setForeground(CPColor.ERROR_TEXT);
		// Only the message fills the width, so the buttons sit after it at the row's end.
		form.layout(message).fill(true, false);

		if (mode != CancelMode.NONE) {
			// UNDO only changes the button's text key; it sends the same CancelEvent as CANCEL.
			Button cancel = form.createButton(mode == CancelMode.UNDO ? "button.undo" : "button.cancel");
			cancel.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					publisher.send(new FormEvent.CancelEvent(SubmitForm.this));
				}
			});
		}
		submit = form.createButton(buttonKey);
		submit.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				publisher.send(new FormEvent.SubmitEvent(SubmitForm.this));
			}
		});
		// As the shell's default button, submit is selected when Enter is pressed in the shell.
		getShell().setDefaultButton(submit);
	}

	public void addListeners(FormEvent.Listener... listeners) {
		for (FormEvent.Listener l : listeners) {
			publisher.addListener(l.getListener(), FormEvent.class);
		}
	}

	/**
	 * Shows the text of each error, one a line.
	 */
	public void showErrors(Collection<CPErrors.Error> errors) {
		warning = false;
		// The error colour is set again here because showWarning may have changed it.
		message.setForeground(CPColor.ERROR_TEXT);
		StringBuilder sb = new StringBuilder();
		// An empty collection leaves the message line blank.
		for (CPErrors.Error error : errors) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(Errors.get(error));
		}
		message.setText(sb.toString());
		// Several errors make the wrapped label taller, so the parent is laid out again.
		layoutParent();
	}

	/**
	 * Clears the message line.
	 */
	public void reset() {
		// The colour is left as it is; the next show method sets it again.
		warning = false;
		message.setText("");
	}

	/**
	 * Shows the text of the key (this form's or a plain one) as a warning, until the next reset.
	 */
	public void showWarning(String key) {
		warning = true;
		message.setForeground(CPColor.SOFT_BLACK_TEXT);
		message.setText(getString(key));
		layoutParent();
	}

	public boolean isWarning() {
		return warning;
	}

	/**
	 * The form was sent: the submit button is disabled until the form enables it again.
	 */
	public void setLoading() {
		// The message is cleared too; submit stays disabled until setEnabled(true) is called.
		warning = false;
		message.setText("");
		submit.setEnabled(false);
	}

	/**
	 * Enables or disables the submit button.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		// Only the submit button changes; the composite itself, the message and the cancel button
		// stay enabled.
		submit.setEnabled(enabled);
	}
}
