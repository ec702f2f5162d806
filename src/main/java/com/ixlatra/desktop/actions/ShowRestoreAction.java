/*
 * Brings up the restore panel in the main window, passing this action along to showPanel.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.view.MainWindow;

public class ShowRestoreAction extends AbstractAction {

    @Override
    public void run() {
        MainWindow.getInstance().showPanel(RestorePanel.class, this);
    }

}
