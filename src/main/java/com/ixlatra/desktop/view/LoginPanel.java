/*
 * Builds the login form in two columns, with a check box that shows or hides the new-account rows.
 * Every modification clears the submit row's messages. A submit runs validate, then either shows
 * the errors on the panel or sends a LoginFormSubmitEvent carrying the trimmed fields. The
 * password salt is stored from outside through setPasswordSalt and read back with getPasswordSalt.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.util.CPValidation;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.Errors;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;
import com.renrilin.validation.rules.EmailRule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The login panel: an existing account logs in with its email and password; a new account also gives a first and
 * last name and the password twice. The fields are checked here; only a complete form goes to the listeners as a
 * {@link Event.LoginFormSubmitEvent}, anything missing is shown on the panel.
 */
public class LoginPanel extends AppComposite implements FormEvent.Listener {

	private final Button newUser;
	private final Label firstNameLabel;
	private final Text firstName;
	private final Label lastNameLabel;
	private final Text lastName;
	private final Text username;
	private final Text password;
	private final Label password2Label;
	private final Text password2;
	private final SubmitForm submitForm;
	private final CPGridFormBuilder form;
	/**
	 * The salt is kept with the username and ldap flag it was given for; setPasswordSalt sets all
	 * three in one call.
	 */
	private String saltUsername;
	private byte[] passwordSalt;
	private boolean ldap;

	public LoginPanel(Composite parent) {
		super(parent, LoginPanel.class.getSimpleName(), SWT.NONE);
		form = new CPGridFormBuilder(this);
		form.layout().columns(2);

		Label title = form.createLabel("title");
		form.layout(title).span(2);

		newUser = new Button(this, SWT.CHECK);
		newUser.setText(getString("newUser"));
		form.layout(newUser).span(2);

		firstNameLabel = form.createLabel("firstName");
		firstName = form.createTextInput(200);
		lastNameLabel = form.createLabel("lastName");
		lastName = form.createTextInput(200);
		form.createLabel("username");
		username = form.createTextInput(200);
		form.createLabel("password");
		password = form.createPasswordInput(200);
		password2Label = form.createLabel("password2");
		password2 = form.createPasswordInput(200);

		submitForm = new SubmitForm(this, "button.login", SubmitForm.CancelMode.NONE);
		form.layout(submitForm).span(2).fill(true, false);
		submitForm.addListeners(this);
		form.addListeners(this);

		newUser.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				showNewUser(newUser.getSelection());
			}
		});
		// The panel starts in login mode with the new-account rows hidden.
		showNewUser(false);
	}

	private void showNewUser(boolean show) {
		// The first name, last name and repeated password rows are shown or hidden together with
		// the check box.
		form.layout(firstNameLabel).include(show);
		form.layout(firstName).include(show);
		form.layout(lastNameLabel).include(show);
		form.layout(lastName).include(show);
		form.layout(password2Label).include(show);
		form.layout(password2).include(show);
		// Switching mode clears errors shown for the other mode.
		submitForm.reset();
		layout(true, true);
	}

	/**
	 * The salt of the user's password (the service asked the authority for it, PasswordSaltRequestEvent).
	 */
	public void setPasswordSalt(String username, byte[] passwordSalt, boolean ldap) {
		this.saltUsername = username;
		this.passwordSalt = passwordSalt;
		this.ldap = ldap;
	}

	public byte[] getPasswordSalt() {
		return passwordSalt;
	}

	/**
	 * Shows the errors of a refused login.
	 */
	public void showErrors(List<CPErrors.Error> errors) {
		submitForm.showErrors(errors);
	}

	/**
	 * The errors of the form as it is filled in, none when it can be sent.
	 */
	private List<CPErrors.Error> validate() {
		List<CPErrors.Error> errors = new ArrayList<CPErrors.Error>();
		boolean register = newUser.getSelection();
		// Names are checked only for a new account; a single BLANK_NAME error stands for either or
		// both names missing.
		if (register && (!LangUtils.hasValue(firstName.getText().trim()) || !LangUtils.hasValue(lastName.getText().trim()))) {
			errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_NAME));
		}
		String email = username.getText().trim();
		if (!LangUtils.hasValue(email)) {
			errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_USERNAME));
		} else if (register && !EmailRule.isValidEmail(email)) {
			errors.add(new CPErrors.Error(Errors.DesktopError.INVALID_EMAIL));
		}
		// The password is not trimmed, so spaces count as characters. The else-if chain gives at
		// most one password error: a new account whose invalid password was typed differently the
		// second time gets only PASSWORD_MISMATCH.
		if (!LangUtils.hasValue(password.getText())) {
			errors.add(new CPErrors.Error(Errors.DesktopError.BLANK_PASSWORD));
		} else if (register && !password.getText().equals(password2.getText())) {
			errors.add(new CPErrors.Error(Errors.DesktopError.PASSWORD_MISMATCH));
		} else if (register && !CPValidation.isValidPassword(password.getText())) {
			errors.add(new CPErrors.Error(CPErrors.Login.INVALID_PASSWORD)); // else the service's own check answers SYSTEM
		}
		return errors;
	}

	public void handleEvent(FormEvent.SubmitEvent event) {
		List<CPErrors.Error> errors = validate();
		if (!errors.isEmpty()) {
			showErrors(errors);
			return;
		}
		// Clears the errors of an earlier attempt before the form goes out.
		submitForm.reset();
		boolean register = newUser.getSelection();
		// Names are sent only for a new account and are null otherwise. The password is sent
		// untrimmed, and the registration key and server address are always null from this panel.
		sendEvent(new Event.LoginFormSubmitEvent(this, register ? firstName.getText().trim() : null,
			register ? lastName.getText().trim() : null, username.getText().trim(), password.getText(), null, register,
			null));
	}

	public void handleEvent(FormEvent.ModifyEvent event) {
		// Any edit clears the errors shown, so they never outlast the input they were about.
		submitForm.reset();
	}

	public void handleEvent(FormEvent.CancelEvent event) {
	}

	public static interface Event {

		/**
		 * A complete login (or new account) form.
		 */
		public static class LoginFormSubmitEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			/**
			 * The fields are final and set once in the constructor; firstName and lastName are
			 * null for a plain login.
			 */
			private final String firstName;
			private final String lastName;
			private final String username;
			private final String password;
			private final String registrationKey;
			private final boolean newUser;
			private final String serverAddress;

			public LoginFormSubmitEvent(LoginPanel source, String firstName, String lastName, String username,
				String password, String registrationKey, boolean newUser, String serverAddress) {
				super(source);
				this.firstName = firstName;
				this.lastName = lastName;
				this.username = username;
				this.password = password;
				this.registrationKey = registrationKey;
				this.newUser = newUser;
				this.serverAddress = serverAddress;
			}

			public String getFirstName() {
				return firstName;
			}

			public String getLastName() {
				return lastName;
			}

			public String getUsername() {
				return username;
			}

			public String getPassword() {
				return password;
			}

			public String getRegistrationKey() {
				return registrationKey;
			}

			public boolean isNewUser() {
				return newUser;
			}

			public String getServerAddress() {
				return serverAddress;
			}
		}

		/**
		 * Asks the service for the salt of the user's password (the answer goes to setPasswordSalt).
		 */
		public static class PasswordSaltRequestEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			private final String username;
			private final String serverAddress;

			public PasswordSaltRequestEvent(LoginPanel source, String username, String serverAddress) {
				super(source);
				this.username = username;
				this.serverAddress = serverAddress;
			}

			public String getUsername() {
				return username;
			}

			public String getServerAddress() {
				return serverAddress;
			}
		}

		/**
		 * Implemented by the handler of this panel's events: one method takes the complete form,
		 * the other the salt request.
		 */
		public static interface Listener {
			public void handleEvent(LoginFormSubmitEvent event);

			public void handleEvent(PasswordSaltRequestEvent event);
		}
	}
}
