package com.ixlatra.desktop;

import static com.ixlatra.desktop.view.LoginPanelTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.restore.RestoreDataPasswordPrompt;
import com.ixlatra.desktop.task.restore.RestoreJobComponent;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.StartedService;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.backup.BackupServerV1Test;
import com.renrilin.backup.DataKey;
import com.renrilin.swt.component.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * The restore panel against the started service (StartedService, with the account's other computer): the service
 * holds the other computer's archive (a file stored through BackupServerV1's own messages, as BackupServerV1Test
 * does); the panel, on the other computer's backup at this one, browses its file versions down to the file, and
 * Restore starts a restore job whose row shows it complete, the file restored to its place byte for byte. Needs a
 * display (xvfb-run).
 */
public class RestorePanelTest extends StartedDesktop {


	private static Button button(RestorePanel panel, String key) {
		for (Button b : find(panel, Button.class))
			if (b.getText().equals(CPText.getString(key)))
				return b;
		return null;
	}

	@Test
	public void thePanelBrowsesTheArchiveAndItsRestoreJobRestoresTheFile() throws Exception {
		final long other = started.startOtherComputer(tmp.newFolder("B"));
		final BackupController bc = started.service.getBackupController();
		waitFor(() -> bc.getBackupSource(other) != null); // this computer takes the other's backups
		final File file = new File(tmp.getRoot(), "place/a.txt");
		final byte[] content = "the archived content of a.txt".getBytes();
		BackupServerV1Test.store(bc.getBackupSource(other), bc.getBackupCiphers(), file.getPath(),
			System.currentTimeMillis() - 60000, content); // the account's data key, the other computer's too

		final MainWindow window = new MainWindow(display);
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		MainWindowController controller = new MainWindowController(window, AppModel.getInstance(), services);
		services.getApplicationStatus();
		waitFor(() -> window.getCurrentPanel() instanceof BackupPanel && !AppModel.getInstance().getUsers().getMyUser().isEmpty());
		controller.handleEvent(new RestorePanel.Event.ShowPanelEvent(window, other)); // the other computer's backup
		final RestorePanel panel = window.getRestorePanel();
		assertTrue(window.getCurrentPanel() == panel);
		// the backup's data key, as the data password prompt hands it to the panel (no desktop code opens the prompt yet)
		panel.handleEvent(new RestoreDataPasswordPrompt.Event.DataPasswordEvent(panel, other, null,
			new DataKey(bc.getBackupCiphers().getDataKey().getRawKey(), false)));
		final Tree tree = find(panel, Tree.class).get(0);
		final TreeItem[] leaf = new TreeItem[1];
		waitFor(() -> { // the tree opens the folders, each the only child, down to the file
			TreeItem at = tree.getItemCount() == 1 ? tree.getItem(0) : null;
			while (at != null && at.getItemCount() == 1 && at.getExpanded())
				at = at.getItem(0);
			leaf[0] = at;
			return at != null && at.getText().equals("a.txt");
		});
		leaf[0].setChecked(true);
		Event check = new Event();
		check.item = leaf[0];
		check.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, check);
		final Button restore = button(panel, "button.restore");
		waitFor(restore::isEnabled); // the size came
		restore.notifyListeners(SWT.Selection, new Event());
		waitFor(() -> {
			List<RestoreJobComponent> rows = find(panel, RestoreJobComponent.class);
			return rows.size() == 1 && find(rows.get(0), ProgressBar.class).get(0).getPercentComplete() == 100;
		});
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		window.getShell().close();
	}
}
