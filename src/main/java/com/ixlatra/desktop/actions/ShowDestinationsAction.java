package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the destinations panel in the main window.
 */
public class ShowDestinationsAction extends AbstractAction {

	@Override
	public void run() {
		MainWindow.getInstance().showPanel(DestinationsPanel.class, this);
	}
}
