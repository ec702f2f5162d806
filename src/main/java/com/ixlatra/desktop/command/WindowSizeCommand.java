/*
 * Resizes the main window. Exactly two integer arguments give the width and height; any other
 * argument count, or a value that fails to parse, uses CPLayout.WINDOW_SIZE.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.view.MainWindow;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Point;

public class WindowSizeCommand implements IDesktopCommand {

    private static final Logger log = Logger.getLogger(WindowSizeCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        Point size = CPLayout.WINDOW_SIZE;
        if (args.length == 2) {
            try {
                int x = Integer.parseInt(args[0]);
                int y = Integer.parseInt(args[1]);
                size = new Point(x, y);
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, "Unable to parse 'window.size' command." + e.getMessage(), e);
            }
        }
        // SWT only allows setSize on the UI thread, so this command must run there.
        MainWindow.getInstance().getShell().setSize(size);
    }

    @Override
    public void init(IBackupApp app) {
    }

}
