/*
 * Builds a modal message box on top of Dialog. The fluent setters store the title, message,
 * buttons, order and an optional confirm check box; open resets the result and shows the dialog;
 * createControls lays out the message above a right-aligned row of buttons. Each button writes its
 * ButtonId into result and closes, so getResult reports the button pressed in the latest open.
 * When a confirm text is set, OK and Yes start disabled and follow the check box.
 */
package com.renrilin.swt.component;

import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal message with a title, a text and a row of buttons. {@link #open()} blocks until a button is pressed or the
 * box is closed; {@link #getResult()} then tells which (null when closed).
 */
public class MessageBox extends Dialog {

	public enum ButtonStyle {
		/**
		 * Each style lists its buttons in the default order, with the affirmative button first.
		 */
		OK(ButtonId.OK), OKCANCEL(ButtonId.OK, ButtonId.CANCEL), YESNO(ButtonId.YES, ButtonId.NO);

		private final ButtonId[] buttons;

		ButtonStyle(ButtonId... buttons) {
			this.buttons = buttons;
		}
	}

	public enum ButtonId {
		OK, CANCEL, YES, NO
	}

	private String title;
	private String message;
	private ButtonStyle buttonStyle = ButtonStyle.OK;
	private boolean reverse;
	private ButtonId result;
	private String confirm;

	public MessageBox(Shell parent) {
		super(parent, MessageBox.class.getSimpleName(), DEFAULT_STYLES);
	}

	public MessageBox setTitle(String title) {
		this.title = title;
		return this;
	}

	public MessageBox setMessage(String message) {
		this.message = message;
		return this;
	}

	public MessageBox setButtonStyle(ButtonStyle buttonStyle) {
		this.buttonStyle = buttonStyle;
		return this;
	}

	/**
	 * A check box with this text, which the user must check before the affirmative button (OK, Yes) can be pressed.
	 */
	public MessageBox setConfirm(String confirm) {
		this.confirm = confirm;
		return this;
	}

	/**
	 * Shows the buttons in the reverse order (the affirmative button last).
	 */
	public MessageBox setReverse(boolean reverse) {
		this.reverse = reverse;
		return this;
	}

	public ButtonId getResult() {
		return result;
	}

	@Override
	public void open() {
		// Cleared so that closing without a button reports null instead of the previous open's
		// answer.
		result = null;
		if (title != null)
			setText(title);
		super.open();
	}

	@Override
	public void createControls(AppComposite parent) {
		GridFormBuilder form = new GridFormBuilder(parent);
		form.layout().columns(1).margin(10, 10);
		Label label = form.createLabel(null, SWT.WRAP);
		label.setText(message == null ? "" : message);
		// The 360-pixel width hint makes the wrapping label break its lines at that width instead
		// of growing into one long line.
		form.layout(label).fill(true, true).size(360, SWT.DEFAULT);

		final Button confirmBox = confirm == null ? null : form.createCheckbox();
		if (confirmBox != null)
			confirmBox.setText(confirm);

		// The nested form gets one column per button, so the buttons sit in a single row.
		GridFormBuilder buttons = form.createForm(buttonStyle.buttons.length);
		form.layout(buttons).align(SWT.END, SWT.DEFAULT);
		ButtonId[] ids = buttonStyle.buttons;
		for (int i = 0; i < ids.length; i++) {
			// With reverse, index i reads from the end: for YESNO the order becomes No, Yes.
			final ButtonId id = ids[reverse ? ids.length - 1 - i : i];
			// Button texts come from keys such as "button.ok" and "button.cancel", looked up
			// through the form's composite.
			final Button b = buttons.createButton("button." + id.name().toLowerCase());
			// Only affirmative buttons are gated; Cancel and No stay enabled, so the user can
			// leave without checking the box.
			if (confirmBox != null && (id == ButtonId.OK || id == ButtonId.YES)) {
				b.setEnabled(false);
				confirmBox.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						b.setEnabled(confirmBox.getSelection());
					}
				});
			}
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// result is set before close, so it is in place when open returns.
					result = id;
					close();
				}
			});
		}
	}
}
