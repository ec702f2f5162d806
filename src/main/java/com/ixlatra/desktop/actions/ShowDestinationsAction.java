/*
 * Asks the main window singleton to show the destinations panel, passing the action itself as the
 * event so the panel can read the wanted tab through getTab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the destinations panel in the main window (on one of its tabs).
 */
public class ShowDestinationsAction extends AbstractAction {

	private final DestinationsPanel.Tab tab;

	public ShowDestinationsAction() {
		this(null);
	}

	/**
	 * @param tab
	 *            the tab to show (null: the one shown last)
	 */
	public ShowDestinationsAction(DestinationsPanel.Tab tab) {
		this.tab = tab;
	}

	public DestinationsPanel.Tab getTab() {
		return tab;
	}

	@Override
	public void run() {
		MainWindow.getInstance().showPanel(DestinationsPanel.class, this);
	}
}
