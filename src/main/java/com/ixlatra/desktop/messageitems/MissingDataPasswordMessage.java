/*
 * Asks the user for a data password inside an alert message and sends it on submit.
 * createButtonForm must run before any other member, because it sets the fields that showErrors
 * and the handlers use. It builds a two-column form with a password field and an OK-only submit
 * form, and registers this message as the submit form's listener. Submitting sends a
 * UseDataPasswordEvent with the typed text, editing the field resets the submit form, and errors
 * passed to showErrors appear on the submit form.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The alert that the service lacks the data password of this computer's archives: the user types it, it goes as a
 * {@link UseDataPasswordEvent}; a wrong one comes back as errors ({@link #showErrors(Collection)}).
 */
public class MissingDataPasswordMessage extends AAlertMessage implements FormEvent.Listener {

	private Text password;
	private SubmitForm submitForm;

	public MissingDataPasswordMessage(Composite parent, IAlert alert) {
		super(parent, alert);
	}

	@Override
	public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
		CPGridFormBuilder form = (CPGridFormBuilder) parent.createForm(2);
		form.createLabel("password");
		password = form.createPasswordInput(150);
		submitForm = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.NONE);
		// The submit form spans both columns below the label and field and stretches horizontally
		// only.
		form.layout(submitForm).span(2).fill(true, false);
		submitForm.addListeners(this);
		return form;
	}

	public void showErrors(Collection<CPErrors.Error> errors) {
		submitForm.showErrors(new ArrayList<CPErrors.Error>(errors));
	}

	public void handleEvent(FormEvent.SubmitEvent event) {
		sendEvent(new UseDataPasswordEvent(this, password.getText()));
	}

	public void handleEvent(FormEvent.ModifyEvent event) {
		// Any edit resets the submit form, so errors from a wrong password are cleared as soon as
		// the user types again.
		submitForm.reset();
	}

	/**
	 * Nothing to handle: the submit form is made with CancelMode.NONE.
	 */
	public void handleEvent(FormEvent.CancelEvent event) {
	}

	public static class UseDataPasswordEvent extends com.renrilin.event.Event {
		private static final long serialVersionUID = 1L;

		private final String password;

		public UseDataPasswordEvent(Object source, String password) {
			super(source);
			this.password = password;
		}

		public String getPassword() {
			return password;
		}
	}
}
