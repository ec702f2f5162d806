/*
 * Modal, resizable command console with a one-line input and, except on Solaris, an embedded
 * browser that renders results as HTML. Pressing Enter clears the input and hands the filtered
 * text to sendCommand. That method runs '>'-prefixed commands locally through the supplied
 * executor and renders them at once; other commands go to the service with a wait message, and
 * receiveMessage later handles the response. Both paths end in processResults, which either closes
 * the dialog or builds HTML per result through the title, success and error helpers. The initial
 * command, 'help' by default, is sent asynchronously once the controls exist.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommonCommand;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.HTMLEncoder;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Validate;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CommandDialog extends CPDialog {

    private final CommandExecutor exec;

    /**
     * Given to Services.sendCommand as the reply target; it is built with the display of the
     * constructing thread, which is null off the SWT UI thread.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    private CPGridFormBuilder form;
    private Text cmdText;
    private Browser browser;

    private final String initialCommand;

    public CommandDialog(final Shell parent, final CommandExecutor exec, final String initialCommand) {
        super(parent, null, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
        // A missing or empty initial command, as LangUtils.hasValue judges it, falls back to
        // 'help'.
        this.initialCommand = LangUtils.hasValue(initialCommand) ? initialCommand : "help";
        this.exec = exec;
    }

    @Override
    public void createControls(final AppComposite view) {
        final CommandDialog self = this;
        this.form = new CPGridFormBuilder(view);

        this.form.layout().columns(1).compact();

        this.cmdText = this.form.createTextInput();
        this.form.layout(this.cmdText).fill(true, false);

        Map<String, CommandInfo> cmds = new TreeMap<String, CommandInfo>();
        CommandExecutor.addCommandsFromInterface(cmds, CommonCommand.class, true);
        CommandExecutor.addCommandsFromInterface(cmds, ServiceCommand.class, true);
        CommandExecutor.addCommandsFromInterface(cmds, DesktopCommand.class, true);

        final CommandKeyListener keyListener = new CommandKeyListener(this.cmdText);
        this.cmdText.addKeyListener(keyListener);

        // No browser is created on Solaris, and the initial command is never sent there. Without a
        // browser, processResults does nothing and receiveMessage closes the dialog on any
        // response.
        if (!SystemProperties.isOs(Os.Solaris)) {
            this.browser = new Browser(view, SWT.NONE);

            this.browser.addTitleListener(new TitleListener() {
                @Override
                public void changed(final TitleEvent event) {
                    // On every browser title change, the shell title is set back to the
                    // 'Command.title' string instead of the page's own title.
                    self.getShell().setText(form.getString("Command.title"));
                }
            });

            AppModel.getInstance().setBrowserAvailable(true);

            this.form.layout(this.browser).fill(true, true);

            // Deferred with asyncExec so the initial command runs after createControls has
            // returned and the dialog is built. The disposal check covers the dialog closing
            // before the runnable executes.
            view.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!view.isDisposed()) {
                        self.sendCommand(self.initialCommand);
                    }
                }
            });

        } else {
            this.browser = null;
        }
    }

    @Override
    public Point getDefaultSize() {
        Shell parent = getParent();

        Point parentSize = parent.getSize();
        // Sized relative to the parent shell, e.g. a 1024x768 parent gives a 994x668 dialog.
        Point mySize = new Point(parentSize.x - 30, parentSize.y - 100);
        return mySize;
    }

    /**
     * Submits the input line when Enter is released; keyPressed is deliberately a no-op.
     */
    private class CommandKeyListener implements KeyListener {

        private final Text command;

        public CommandKeyListener(final Text textField) {
            this.command = textField;
        }

        @Override
        public void keyPressed(final KeyEvent e) {

        }

        @Override
        public void keyReleased(final KeyEvent e) {
            // Only a carriage return submits. The field is cleared before the command is sent, so
            // the next command can be typed while a service reply is pending.
            if (e.character == '\r') {
                String text = Validate.filter(this.command.getText());
                SWTUtil.setText(this.command, "");
                sendCommand(text);
            }
        }
    }

    public void sendCommand(final String text) {

        // Returns early if the shell or input has been disposed, e.g. when the deferred initial
        // command or a late key event arrives after the dialog closed.
        if (getShell().isDisposed() || this.cmdText.isDisposed()) {
            return;
        }

        // Local '>' commands run synchronously on the calling thread and render immediately.
        // Service commands only show a wait message here, which the next setText or close in
        // receiveMessage replaces.
        if (text.startsWith(">")) {
            List<CommandResult> desktopResults = exec.runAll(text.substring(1));
            processResults(text, desktopResults);
        } else {
            Services.getInstance().sendCommand(text, responseProxy);
            if (this.browser != null) {
                this.browser.setText("<b>Please wait...</b>");
            }
        }
    }

    /**
     * The response context is cast back to String and used as the command text for headings. If
     * the service call failed as a whole, the first error is mapped to a message and shown under a
     * heading with no arguments.
     */
    public void receiveMessage(final CommandResponseMessage response) {

        if (getShell().isDisposed() || this.cmdText.isDisposed()) {
            return;
        }

        // Without a browser the dialog has nowhere to render output, so any response simply closes
        // it.
        if (this.browser == null) {
            close();
            return;
        }

        String commandText = (String) response.getContext();

        if (response.isSuccess()) {
            processResults(commandText, response.getResults());
        } else {
            String msg = Errors.get(response.getFirstError());
            if (this.browser != null) {
                this.browser.setText(getCommandTitleHtml(commandText, null) + msg);
            }
            return;
        }
    }

    private void processResults(final String commandText, final List<CommandResult> results) {
        if (this.browser == null) {
            return;
        }

        // Both flags are OR-ed over all results: close is set if any result asks to close the UI,
        // and error is set if any result failed. E.g. with one successful result asking to close
        // and one failed result, error is set and the HTML is rendered instead of closing.
        boolean error = false;
        boolean close = false;
        for (CommandResult r : results) {
            close = close | r.isCloseCommandUI();
            error = error | !r.isSuccess();
        }

        if (!error && close) {
            close();
            return;
        }

        StringBuilder b = new StringBuilder();
        for (CommandResult r : results) {

            // An unknown command is reported with the whole submitted text, including any '>'
            // prefix, instead of the result's name and arguments, and skips the rest of the loop
            // body.
            if (!r.isSuccess() && r.getError().equals(CPErrors.Command.UNKNOWN)) {
                b.append(MessageFormat.format("<p><b>{0}</b></p><p>Unknown command.</p>", commandText));
                continue;
            }

            // Every other result gets a heading of its command name plus its flattened arguments,
            // followed by either the success or the error body.
            b.append(getCommandTitleHtml(r.getCommandName(), r.getFlatArguments()));
            if (r.isSuccess()) {
                b.append(getCommandSuccessHtml(r));
            } else {
                b.append(getCommandErrorHtml(r));
            }
        }
        // Replaces the whole browser page, so only the latest command's output is visible.
        this.browser.setText(b.toString());
    }

    /**
     * Maps the error enum to HTML. A usage error shows the HTML-encoded usage and description,
     * each empty when absent. Known errors get fixed text. SYSTEM and any other error append ' : '
     * plus the result's toString when a result is set, e.g. an error named X with result 5 gives
     * 'X : 5'.
     */
    private Object getCommandErrorHtml(final CommandResult r) {
        Enum error = r.getError();
        if (error.equals(CPErrors.Command.USAGE)) {
            String usage = r.getCommandUsage();
            if (LangUtils.hasValue(usage)) {
                usage = HTMLEncoder.encode(usage);
            } else {
                usage = "";
            }
            String desc = r.getCommandDescription();
            if (LangUtils.hasValue(desc)) {
                desc = HTMLEncoder.encode(desc);
            } else {
                desc = "";
            }
            return MessageFormat.format("<p>Usage:</p><blockquote><pre>{0}</pre></blockquote><p>{1}</p>", usage, desc);
        } else if (error.equals(CPErrors.Command.UNKNOWN)) {
            return "Unknown command";
        } else if (error.equals(CPErrors.Global.PERMISSION_DENIED)) {
            return "Permission denied.";
        } else if (error.equals(CPErrors.Command.BLOCKED_PROPERTY)) {
            return "The property can not be changed.";
        } else if (error.equals(CPErrors.Global.SYSTEM)) {
            String result = "";
            if (r.getResult() != null) {
                result = " : " + r.getResult().toString();
            }
            return "System Error" + result;
        } else {
            String result = error.name();
            if (r.getResult() != null) {
                result += " : " + r.getResult().toString();
            }
            return result;
        }
    }

    private Object getCommandSuccessHtml(final CommandResult r) {
        Object value = r.getResult();
        // Formatting is chosen by command name, and each named branch casts the result to the type
        // that command is expected to return.
        if (r.getCommandName().equals("help")) {
            StringBuilder sb = new StringBuilder("<p><code>command<br>command ? - usage</code></p>"
                    + "<table border=\"0\"><tr><td><b>Name</b></td><td><b>Description</b></td></tr>");
            Collection<CommandInfo> cmds = (Collection<CommandInfo>) value;
            for (CommandInfo ci : cmds) {
                // Aliases are built by LangUtils.toString with ' (', ',' and ')' and placed
                // directly after the name in the first cell.
                String aliases = LangUtils.toString(ci.getAliases(), " (", ",", ")");
                String msg = MessageFormat.format("<tr><td valign=\"top\">{0}{1}</td><td>{2}</td></tr>", ci.getName(),
                        aliases, ci.getDescription());
                sb.append(msg);
            }
            sb.append("</table>");
            return sb.toString();
        } else if (r.getCommandName().equals("guid")) {
            return "GUID is " + r.getResult();
        } else if (r.getCommandName().equals("prop.show")) {
            // Each property is listed as a bold name over its value in code style, in the map's
            // own iteration order.
            Map<String, String> matches = (Map<String, String>) value;
            Set<String> keySet = matches.keySet();
            StringBuilder b = new StringBuilder();
            for (String name : keySet) {
                b.append(MessageFormat.format("<p><b>{0}</b><br><code>{1}</code></p>\n", name, matches.get(name)));
            }
            return b.toString();
        } else if (r.getCommandName().equals("prop.set")) {
            return "<p>The system property has been set. Some system properties require a restart before they are recognized.</p>";
        } else if (r.getResult() != null) {
            return "<pre>" + r.getResult().toString() + "</pre>";
        } else {
            return getString("Command.result.success");
        }
    }

    /**
     * Builds a heading paragraph with the command name in bold, followed by the arguments when
     * they have a value, e.g. 'dump' with 'threads' gives '<p><b>dump</b> threads</p>'.
     */
    private String getCommandTitleHtml(final String cmd, final String args) {
        StringBuilder b = new StringBuilder();
        b.append(MessageFormat.format("<p><b>{0}</b> ", cmd));
        if (LangUtils.hasValue(args)) {
            b.append(args);
        }
        b.append("</p>");
        return b.toString();
    }
}
