/*
 * Opens a MainWindow on the default display and works its first panel, the login panel, finding
 * widgets through the recursive find helper that other tests share. A listener records each
 * LoginFormSubmitEvent. The test presses Log in with only a username, then with a password, then
 * with the create-account toggle and a three-character password, and after each press checks how
 * many events were sent and which label text shows. setUp installs the CPText texts, and tearDown
 * disposes the display and clears them.
 */
package com.ixlatra.desktop.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The main window opens on the login panel, which refuses a form with an empty field (and a new account's short
 * password, with its reason) and sends a complete one.
 * Needs a display (CI runs the tests under xvfb-run); without one the test is skipped.
 */
public class LoginPanelTest {

	private Display display;

	@Before
	public void setUp() {
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		// Installs the texts so that labels and captions such as "Log in" resolve to the strings
		// the test compares.
		Text.setInstance(CPText.getTextInstance());
		display = Display.getDefault();
	}

	@After
	public void tearDown() {
		// display is still null when the assumption skipped setUp before setting it, and tearDown
		// runs even then.
		if (display != null)
			display.dispose();
		Text.setInstance(null);
	}

	/**
	 * Walks the tree depth first: each child is added if it is of the type, then its own children
	 * are searched, so a matching composite comes before its descendants. The result follows
	 * widget order, which callers rely on when they pick items by index; it is empty when nothing
	 * matches.
	 */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Composite)
				found.addAll(find((Composite) c, type));
		}
		return found;
	}

	/**
	 * True when any label under parent contains the text; used to read the panel's validation
	 * messages.
	 */
	private static boolean shows(Composite parent, String text) {
		for (Label l : find(parent, Label.class))
			if (l.getText().contains(text))
				return true;
		return false;
	}

	@Test
	public void anEmptyFieldIsRefusedOnThePanel() {
		MainWindow window = new MainWindow(display);
		window.open();
		assertTrue(window.getCurrentPanel() instanceof LoginPanel);
		LoginPanel panel = (LoginPanel) window.getCurrentPanel();
		final List<IEvent> sent = new ArrayList<IEvent>();
		panel.addListener(new IListener() {
			public void handleEvent(IEvent event) {
				sent.add(event);
			}
		}, LoginPanel.Event.LoginFormSubmitEvent.class);

		List<org.eclipse.swt.widgets.Text> fields = find(panel, org.eclipse.swt.widgets.Text.class);
		// Fields are taken by tree position as this test uses them: 0 and 1 first and last name, 2
		// username, 3 password, 4 the repeated password for a new account.
		org.eclipse.swt.widgets.Text username = fields.get(2);
		org.eclipse.swt.widgets.Text password = fields.get(3);
		Button login = null;
		// Keeps the last button whose caption is exactly "Log in".
		for (Button b : find(panel, Button.class))
			if ("Log in".equals(b.getText()))
				login = b;

		username.setText("user@example.com");
		login.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		// With the password empty, nothing is sent and the panel shows its reason instead.
		assertTrue(sent.isEmpty());
		assertTrue(shows(panel, "Enter your password."));

		password.setText("secret");
		login.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		assertEquals(1, sent.size());
		LoginPanel.Event.LoginFormSubmitEvent event = (LoginPanel.Event.LoginFormSubmitEvent) sent.get(0);
		assertEquals("user@example.com", event.getUsername());
		assertEquals("secret", event.getPassword());
		// The create-account toggle is still off, so the event is no new user.
		assertTrue(!event.isNewUser());

		// a new account's password shorter than the service takes is refused here, with its reason
		for (Button b : find(panel, Button.class))
			if ("Create a new account".equals(b.getText()))
				b.setSelection(true);
		// setSelection above fires no Selection event; only the toggle's state changed before
		// these fields are filled.
		fields.get(0).setText("Ada");
		fields.get(1).setText("Lee");
		password.setText("abc");
		fields.get(4).setText("abc");
		login.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		// Still one event: the three-character password is refused before anything is sent.
		assertEquals(1, sent.size());
		assertTrue(shows(panel, "at least 6 characters"));
	}
}
