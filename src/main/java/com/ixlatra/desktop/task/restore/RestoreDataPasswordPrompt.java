/*
 * Shows a message item that asks for a data password, uses it to unlock a SecureDataKey, and sends
 * the unlocked DataKey to registered listeners. setSecureDataKey must be called before any submit,
 * because the submit handler reads the stored key directly. createButtonForm builds the password
 * field and the OK button that the modify and submit handlers later read. Typing enables OK only
 * while the field has a value; a wrong password shows an error on the submit form instead of
 * sending an event, and cancel does nothing.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.messageitems.IMessageStyle;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.event.IListener;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RestoreDataPasswordPrompt extends MessageItem implements Serializable, FormEvent.Listener {

    private static final long serialVersionUID = -8342339000806256043L;

    public static interface Event {

        /**
         * Carries the source guid, the locked key and the key unlocked from it, so a listener
         * receives both forms of the key.
         */
        public static class DataPasswordEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -8413729576629569534L;

            private long sourceGuid;
            private SecureDataKey secureDataKey;
            private DataKey dataKey;

            public DataPasswordEvent(Object source, long sourceGuid, SecureDataKey lSecureDataKey, DataKey lDataKey) {
                super(source);
                this.sourceGuid = sourceGuid;
                this.secureDataKey = lSecureDataKey;
                this.dataKey = lDataKey;
            }

            public long getSourceGuid() {
                return this.sourceGuid;
            }

            public SecureDataKey getSecureDataKey() {
                return this.secureDataKey;
            }

            public DataKey getDataKey() {
                return this.dataKey;
            }
        }

        /**
         * getListener supplies the IListener that the base class registers for DataPasswordEvent.
         */
        static interface Listener {
            public IListener getListener();

            public void handleEvent(RestoreDataPasswordPrompt.Event.DataPasswordEvent event);
        }
    }

    /**
     * Set by setSecureDataKey and passed unchanged into each DataPasswordEvent.
     */
    private long sourceGuid;
    private SecureDataKey secureDataKey;
    /**
     * password and submit stay null until createButtonForm runs, which is why the handlers return
     * early while either is null.
     */
    private Text password;
    private SubmitForm submit;

    public RestoreDataPasswordPrompt(Composite parent) {
        super(parent, SWT.NONE, null);
    }

    /**
     * Registers the wrapped IListener only for DataPasswordEvent.
     */
    public void addListener(Event.Listener l) {
        super.addListener(l.getListener(), Event.DataPasswordEvent.class);
    }

    public void setSecureDataKey(long srcGuid, SecureDataKey lSecureDataKey) {
        this.sourceGuid = srcGuid;
        this.secureDataKey = lSecureDataKey;
    }

    @Override
    public String generateBody() {
        String msg = getString("Restore.DataPasswordPrompt.message");
        return msg;
    }

    @Override
    public String generateTitle() {
        String title = getString("Restore.DataPasswordPrompt.title");
        return title;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    @Override
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        // The outer one-column form holds the password row and the submit form, and registering
        // this prompt routes the form's events to the handlers below.
        GridFormBuilder form = parent.createForm(1, 64);
        form.addListeners(this);
        form.layout().compact().spacing(CPLayout.SPACING_TEXT);
        parent.layout(form).fill(true, false);
        {
            GridFormBuilder passwordForm = form.createForm(2, 64);
            // The password row takes the style's fill colour so it matches the message background.
            passwordForm.getComposite().setBackground(getMessageItemStyle().getFillColor());
            form.layout(passwordForm).align(SWT.CENTER, -1);
            {
                passwordForm.createLabel("Restore.DataPasswordPrompt.passwordLabel");
                password = passwordForm.createPasswordInput(200);
                // Registering on the password form delivers ModifyEvents as the user types.
                passwordForm.addListeners(this);
            }
        }
        submit = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.NONE);
        submit.addListeners(this);
        // OK stays disabled until a modify event finds a value in the field.
        submit.setEnabled(false);
        return form;
    }

    @Override
    public boolean setFocus() {
        // Requires createButtonForm to have run, because password is only assigned there.
        return password.setFocus();
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        if (submit == null || password == null || isDisposed()) {
            return;
        }
        String passwd = password.getText();
        // A null result is treated as a wrong password, and secureDataKey must already have been
        // set by setSecureDataKey.
        DataKey privateKey = secureDataKey.getDataKey(passwd);
        if (privateKey == null) {
            submit.showErrors(Arrays.asList(new CPErrors.Error(CPErrors.UseDataPassword.INCORRECT_PASSWORD)));
        } else {
            // On success, the original locked key and the unlocked key are both forwarded, tagged
            // with the stored source guid.
            sendEvent(new Event.DataPasswordEvent(this, sourceGuid, secureDataKey, privateKey));
        }
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        // cancel is not allowed
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        if (password == null || submit == null || isDisposed()) {
            return;
        }
        // The submit form is reset on every edit and the button state is then recomputed from the
        // current text: for example, clearing the field disables OK, and typing one character
        // enables it if LangUtils.hasValue accepts that text.
        submit.reset();
        submit.setEnabled(LangUtils.hasValue(password.getText()));
    }

    /**
     * Runs a standalone demo that sets up text, fonts and a styled shell, builds the prompt around
     * a freshly generated key with guid 1, and runs the SWT event loop until the shell is closed.
     */
    public static void main(String[] args) {
        // The text instance is set before any widget is built, since the prompt looks up its
        // title, body and labels through getString.
        com.renrilin.i18n.Text.setInstance(CPText.getTextInstance());
        Display display = new Display();
        CPFont.loadFonts(display, new Properties());
        final Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));
        SecureDataKey lSecureDataKey = SecureDataKey.generateKey("asdfasdf");
        RestoreDataPasswordPrompt prompt = new RestoreDataPasswordPrompt(shell);
        prompt.setSecureDataKey(1, lSecureDataKey);
        // The key is set before create, the order the submit handler depends on.
        prompt.create();
        new GridLayoutDataBuilder(prompt).fill(true, false);
        shell.setSize(600, 300);
        shell.layout(true, true);
        shell.open();
        // This is the usual SWT loop: it dispatches pending events and sleeps when none are
        // waiting.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }
}
