/*
 * Runs a console command, either by opening the interactive command dialog or by executing one
 * fixed command directly. A command prefixed with '>' runs locally through the shared executor
 * built over DesktopCommand. Anything else goes to the service, with the response proxy as the
 * reply target. The no-argument constructor always opens the dialog, which then starts with its
 * own default command.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.command.CommandDialog;
import com.ixlatra.desktop.command.DesktopCommand;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.ui.message.CommandResponseMessage;

import org.eclipse.swt.widgets.Display;

public class CommandAction extends AbstractAction {

    /**
     * One executor shared by every instance and handed to each dialog, so local '>' commands from
     * the action and from the dialog run through the same object.
     */
    private static final CommandExecutor exec = new CommandExecutor(null, DesktopCommand.class);

    /**
     * Display.getCurrent() returns null off the SWT UI thread, so the proxy only gets a display
     * when the action is constructed on that thread.
     */
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());
    private final boolean showdlg;
    private final String command;

    public CommandAction() {
        this.command = null;
        this.showdlg = true;
    }

    public CommandAction(final String cmd) {
        this.command = cmd;
        this.showdlg = false;
    }

    public CommandAction(final String cmd, final boolean showdlg) {
        this.command = cmd;
        this.showdlg = showdlg;
    }

    @Override
    public void run() {
        if (this.showdlg) {
            if (MainWindow.getInstance().getShell().isDisposed()) {
                return;
            }
            CommandDialog dlg = new CommandDialog(MainWindow.getInstance().getShell(), exec, this.command);
            dlg.open();
        } else {
            // The '>' prefix is stripped before running locally, e.g. '>abc' runs 'abc'; the list
            // of results returned by runAll is not used here.
            if (this.command.startsWith(">")) {
                exec.runAll(this.command.substring(1));
            } else {
                Services.getInstance().sendCommand(this.command, responseProxy);
            }
        }
    }

    /**
     * The body is empty, so any CommandResponseMessage passed here is ignored and nothing is shown
     * for a command run without the dialog.
     */
    public void receiveMessage(CommandResponseMessage cr) {
    }

}
