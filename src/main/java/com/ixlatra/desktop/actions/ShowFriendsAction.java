/*
 * Asks the main window singleton to show the friends panel, passing the action itself as the event
 * so the panel can read the user id through getUserId.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the friends panel in the main window, with the friend of the user id selected (none: null).
 */
public class ShowFriendsAction extends AbstractAction {

	private final Integer userId;

	public ShowFriendsAction() {
		this(null);
	}

	public ShowFriendsAction(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return userId;
	}

	@Override
	public void run() {
		MainWindow.getInstance().showPanel(FriendPanel.class, this);
	}
}
