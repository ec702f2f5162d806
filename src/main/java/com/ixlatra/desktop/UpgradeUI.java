/*
 * Shows a modal information box naming the app and the new version, built on a temporary shell of
 * the default display.
 */
package com.ixlatra.desktop;

import com.ixlatra.service.CPText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells the user that the service is upgrading (and the desktop closes), on the UI thread; returns when the user has
 * read it.
 */
public class UpgradeUI {

	public static void runUpgradeUI(final String newVersion) {
		final Display display = Display.getDefault();
		// syncExec blocks the calling thread, whatever it is, until the box has been closed on the
		// UI thread.
		display.syncExec(new Runnable() {
			public void run() {
				Shell shell = new Shell(display);
				try {
					MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					box.setText(CPText.getAppName());
					box.setMessage(CPText.getString("UpgradeUI.message", CPText.getAppName(), newVersion));
					box.open();
				} finally {
					// The temporary shell is disposed even if building or opening the box throws.
					shell.dispose();
				}
			}
		});
	}
}
