package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.service.CPText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;

/**
 * A window restoring from a friend's backup kept on this computer (one per friend): a restore panel of its own.
 */
public class GuestRestoreWindow {

	private final Shell shell;

	public GuestRestoreWindow(Shell parent, UserModel friend) {
		shell = new Shell(parent, SWT.SHELL_TRIM);
		shell.setText(CPText.getString("GuestRestoreWindow.title", friend.getDisplayName()));
		shell.setLayout(new FillLayout());
		RestorePanel panel = new RestorePanel(shell);
		// it restores the backup that the friend's computer keeps here
		for (ComputerModel computer : SocialNetworkModel.getInstance().getUserComputers(friend.getUserId())) {
			if (computer.isSource()) {
				panel.setGuid(computer.getGuid());
				break;
			}
		}
		shell.setSize(600, 450);
	}

	public void open() {
		shell.open();
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}

	public Shell getShell() {
		return shell;
	}
}
