/*
 * Collects a new password twice and reports on it as the user types. The constructor lays out a
 * two-column grid of both password fields, a PasswordStrength meter and two hint labels, and
 * subscribes the prompt to the form's events. A modify event on the first field clears the second
 * and rescores strength; edits to either field then recompute the match hint. getPassword returns
 * the text only when both trimmed entries agree, and the add/remove listener methods forward to
 * both fields so callers observe either one.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Standard input, strength and re-entry look and feel
 */
public class PasswordPrompt extends AppComposite implements FormEvent.Listener {
	private final Text passwd1;
	private final PasswordStrength strength;
	private final Label passwd1Hint;

	private final Text passwd2;
	private final Label passwd2Hint;

	private final Color fadedTextColor = new Color(Display.getCurrent(), 127, 127, 127);
	private final Color errorColor = new Color(Display.getCurrent(), 244, 180, 1);
	private final Color colorGood = new Color(Display.getCurrent(), 82, 124, 13);

	public PasswordPrompt(AppComposite app) {
		super(app, PasswordPrompt.class.getSimpleName(), SWT.NONE);

		// Widgets fill the two columns in creation order: first field and strength meter, then
		// second field and its hint, then the first field's hint spanning both columns.
		GridFormBuilder form = new GridFormBuilder(this);
		form.layout()
			.columns(2)
			.margin(0, 0);
		if (SystemProperties.isOs(Os.Macintosh)) {
			form.layout().spacing(0);
		}
		// Subscribes this prompt to the form's events; handleEvent(ModifyEvent) below is what
		// reacts to typing.
		form.addListeners(this);

		passwd1 = form.createPasswordInput();
		form.layout(passwd1).fill(true, false);

		strength = new PasswordStrength(form.getComposite());
		form.layout(strength).size(100, -1);

		passwd2 = form.createPasswordInput();
		form.layout(passwd2).fill(true, false);

		passwd2Hint = form.createLabel();
		passwd2Hint.setForeground(fadedTextColor);
		passwd2Hint.setText(getString("repeat"));
		form.layout(passwd2Hint).size(100, -1);

		passwd1Hint = form.createLabel();
		passwd1Hint.setForeground(fadedTextColor);
		form.layout(passwd1Hint).span(2).fill(true, false).indent(8, 0);

		// Runs once while the first field is empty, so the strength hint starts hidden.
		setPasswordStrength();

		layout(true, true);
	}

	public void clear() {
		passwd1.setText("");
		passwd2.setText("");
	}

	public void setFont(Font normal, Font small) {
		passwd1Hint.setFont(small);
		passwd2Hint.setFont(small);
	}

	public void setMaxChars(int max) {
		new TextFilter(passwd1).setMaxChars(max);
	}

	/**
	 * Both entries are trimmed before comparison, so "abc " and "abc" count as the same password
	 * "abc"; any mismatch yields null.
	 */
	public String getPassword() {
		String p1 = passwd1.getText().trim();
		String p2 = passwd2.getText().trim();

		if (LangUtils.equals(p1, p2)) {
			return p1;
		}
		return null;
	}

	/**
	 * The hint key is "hint." plus the strength's name and is resolved through the strength
	 * widget's getString rather than this prompt's.
	 */
	private void setPasswordStrength() {
		strength.setPasswordStrength(passwd1.getText());
		String hintName = "hint." + strength.getPasswordStrength()
			.toString();
		String hint = strength.getString(hintName);
		passwd1Hint.setText(hint);

		boolean passwordExists = LangUtils.hasValue(passwd1.getText());
		passwd1Hint.setVisible(passwordExists);
	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {

	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		// Typing in the first field invalidates any earlier re-entry, so the second field is
		// emptied before the strength is rescored.
		if (event.getSource() == passwd1) {
			passwd2.setText("");
			setPasswordStrength();
		}

		if (event.getSource() == passwd2 || event.getSource() == passwd1) {

			String p1 = passwd1.getText();
			String p2 = passwd2.getText();

			// With p1 "abcd": p2 "ab" is still shorter and keeps the neutral prompt, p2 "abcd"
			// shows the match text, and p2 "abcx" or "abcde" shows the mismatch text.
			if (!LangUtils.hasValue(p1) || !LangUtils.hasValue(p2)) {
				passwd2Hint.setForeground(fadedTextColor);
				passwd2Hint.setText(getString("repeat"));
			} else if (p2.length() < p1.length()) {
				passwd2Hint.setForeground(fadedTextColor);
				passwd2Hint.setText(getString("repeat"));
			} else {
				if (p2.length() == p1.length() && LangUtils.hasValue(getPassword())) {
					passwd2Hint.setForeground(colorGood);
					passwd2Hint.setText(getString("repeat.match"));
				} else {
					passwd2Hint.setForeground(errorColor);
					passwd2Hint.setText(getString("repeat.mismatch"));
				}
			}
		}

		// Hint texts change length, so the parent is laid out again to fit them.
		getParent().layout(true, true);

	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {

	}

	public void addModifyListener(ModifyListener l) {
		passwd1.addModifyListener(l);
		passwd2.addModifyListener(l);
	}

	public void removeModifyListener(ModifyListener l) {
		passwd1.removeModifyListener(l);
		passwd2.removeModifyListener(l);
	}

	/**
	 * Overrides the composite's own key registration so keystrokes are heard from the fields,
	 * where the typing happens.
	 */
	@Override
	public void addKeyListener(KeyListener l) {
		passwd1.addKeyListener(l);
		passwd2.addKeyListener(l);
	}

	public void removeKeyListener(KeyListener l) {
		passwd1.removeKeyListener(l);
		passwd2.removeKeyListener(l);
	}

	public void addFocusListener(FocusListener l) {
		passwd1.addFocusListener(l);
		passwd2.addFocusListener(l);
	}

	public void removeFocusListener(FocusListener l) {
		passwd1.removeFocusListener(l);
		passwd2.removeFocusListener(l);
	}

	/**
	 * Standalone demo of the prompt in a 400 by 300 shell.
	 */
	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();

		new PasswordPrompt(app);

		app.getShell().setSize(400, 300);

		app.run();
	}

}
