/*
 * Resolves an address, optionally through the text bundle, and hands it to SWT Program.launch; a
 * failed launch is only logged as a warning.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.service.CPText;

import java.util.logging.Logger;

import org.eclipse.swt.program.Program;

/**
 * Opens a web page in the system's browser. The address is a link's target: a text key (looked up in the text
 * bundle) or an address.
 */
public class LaunchBrowserAction extends AbstractAction {

	private static final Logger log = Logger.getLogger(LaunchBrowserAction.class.getName());

	private final String url;
	private final boolean lookup;

	/**
	 * @param lookup
	 *            whether the url is a text key to look up first
	 */
	public LaunchBrowserAction(String url, boolean lookup) {
		this.url = url;
		this.lookup = lookup;
	}

	@Override
	public void run() {
		String address = url;
		if (lookup) {
			String text = CPText.getString(url);
			// When the looked-up text begins and ends with an exclamation mark it is not used, and
			// the key itself is launched as the address; any other text replaces the key.
			if (!(text.startsWith("!") && text.endsWith("!"))) {
				address = text;
			}
		}
		if (!Program.launch(address)) {
			log.warning("Unable to open the browser at " + address);
		}
	}
}
