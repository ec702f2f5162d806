package com.ixlatra.desktop.task.friends;

import static com.ixlatra.desktop.view.LoginPanelTest.find;
import static org.junit.Assert.assertEquals;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.StartedDesktop;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.restore.GuestRestoreWindow;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.StartedService;
import com.renrilin.i18n.Text;


import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.junit.Before;
import org.junit.Test;

/**
 * The friends panel against the started service (StartedService, the account registered): a friend invited through
 * the desktop's Services (the authority stand-in keeps the friendship) is listed; the friend's nickname changed and
 * saved on the panel is held by the service; the friend removed on the panel (its warning answered OK) leaves the
 * service's social network and the panel. Needs a display (xvfb-run).
 */
public class FriendPanelTest extends StartedDesktop {

	@Before
	public void logIn() throws Exception {
		StartedService.logIn(started.uiPort, StartedService.PASSWORD, true);
	}

	private User friend() {
		for (User u : started.service.getModel().getSocial().getUsers())
			if ("bob@example.com".equals(u.getEmail()))
				return u;
		return null;
	}

	@Test
	public void aFriendSavedThenRemovedOnThePanelIsHeldByTheService() throws Exception {
		final MainWindow window = new MainWindow(display);
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		new MainWindowController(window, AppModel.getInstance(), services);
		services.getApplicationStatus();
		waitFor(() -> window.getCurrentPanel() instanceof BackupPanel && !AppModel.getInstance().getUsers().getMyUser().isEmpty());
		services.inviteFriend("Bob", "bob@example.com", "Backups", "Let us back up to each other", true);
		window.showPanel(FriendPanel.class, null);
		final FriendPanel panel = window.getFriendPanel();
		final List friends = find(panel, List.class).get(0);
		waitFor(() -> friends.getItemCount() == 1 // the friend the authority keeps, and the settings the service keeps for it
			&& AppModel.getInstance().getConfigModel().getConfig().socialNetwork.userConfigs.get(friend().getUserId()) != null);
		friends.select(0);
		friends.notifyListeners(SWT.Selection, new Event());
		org.eclipse.swt.widgets.Text nickname = null;
		for (org.eclipse.swt.widgets.Text t : find(panel, org.eclipse.swt.widgets.Text.class))
			nickname = "Bob".equals(t.getText()) ? t : nickname;
		nickname.setText("Bobby");
		Button save = null;
		for (Button b : find(panel, Button.class))
			save = b.getText().equals(CPText.getString("button.save")) ? b : save;
		waitFor(save::isEnabled);
		save.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> friend() != null && "Bobby".equals(friend().getDisplayName()));
		friends.select(0);
		friends.notifyListeners(SWT.Selection, new Event());
		display.timerExec(500, new Runnable() { // the warning's OK, once the box is open
			public void run() {
				for (org.eclipse.swt.widgets.Shell box : display.getShells())
					for (Button b : box == window.getShell() ? new java.util.ArrayList<Button>() : find(box, Button.class))
						if (b.getText().equals(CPText.getString("button.ok"))) {
							b.notifyListeners(SWT.Selection, new Event());
							return;
						}
				display.timerExec(200, this);
			}
		});
		for (Button b : find(panel, Button.class))
			if (b.getText().equals(CPText.getString("button_task_friends.removeFriend")))
				b.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> friend() == null && friends.getItemCount() == 0);
		window.getShell().close();
	}

	@Test
	public void theGuestRestoreWindowRestoresFromTheFriendsComputer() throws Exception {
		services = new Services("127.0.0.1", started.uiPort);
		final Computer laptop = new Computer(555);
		laptop.setUserId(99);
		laptop.setSource(true); // it backs up to this computer
		AppModel.getInstance().getComputers().setComputers(laptop);
		final User bob = new User();
		bob.setUserId(99);
		bob.setFirstName("Bob");
		final GuestRestoreWindow window = new GuestRestoreWindow(new Shell(display), new UserModel(bob, false));
		assertEquals(Long.valueOf(555), ((RestorePanel) window.getShell().getChildren()[0]).getGuid());
		window.getShell().getParent().dispose();
	}
}
