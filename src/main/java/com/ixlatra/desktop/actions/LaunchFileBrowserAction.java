/*
 * Hands a path to SWT Program.launch; a null path or a failed launch is only logged as a warning.
 */
package com.ixlatra.desktop.actions;

import java.util.logging.Logger;

import org.eclipse.swt.program.Program;

/**
 * Opens a path in the system's file browser.
 */
public class LaunchFileBrowserAction extends AbstractAction {

	private static final Logger log = Logger.getLogger(LaunchFileBrowserAction.class.getName());

	private final String path;

	public LaunchFileBrowserAction(String path) {
		this.path = path;
	}

	@Override
	public void run() {
		// The null check comes first, so launch is never called with null.
		if (path == null || !Program.launch(path)) {
			log.warning("Unable to open the file browser on " + path);
		}
	}
}
