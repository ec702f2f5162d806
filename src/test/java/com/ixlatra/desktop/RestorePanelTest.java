/*
 * Drives the restore panel end to end against a running service. panelOnTheOthersBackup starts a
 * second computer under the account and waits until this service takes its backups. It then stores
 * one file in that archive, logs the desktop in and switches the window to the restore panel for
 * that computer. The helper file pumps the display until the tree has opened its single-child
 * folders down to a.txt. The tests then either check and restore that file, or first get past the
 * data password prompt. Each test closes its window, and StartedDesktop's teardown stops the
 * connection, the service and the display.
 */
package com.ixlatra.desktop;

import static com.ixlatra.desktop.view.LoginPanelTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.restore.RestoreDataPasswordPrompt;
import com.ixlatra.desktop.task.restore.RestoreJobComponent;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.backup.BackupServerV1Test;
import com.renrilin.swt.component.ProgressBar;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/**
 * The restore panel against the started service (StartedService, with the account's other computer): the service
 * holds the other computer's archive (a file stored through BackupServerV1's own messages, as BackupServerV1Test
 * does); the panel, on the other computer's backup at this one, reads it with the data key the service gives (or,
 * under a private data password, the one its data password prompt opens) and browses it down to the file. Needs a
 * display (xvfb-run).
 */
public class RestorePanelTest extends StartedDesktop {

	private File file;
	private final byte[] content = "the archived content of a.txt".getBytes();
	private MainWindow window;

	/**
	 * Returns the first button at any depth under parent whose text equals the bundle text for
	 * key, or null when there is none; matching by localized text depends on the Text instance
	 * StartedDesktop sets before each test.
	 */
	private static Button button(Composite parent, String key) {
		for (Button b : find(parent, Button.class))
			if (b.getText().equals(CPText.getString(key)))
				return b;
		return null;
	}

	/**
	 * The other computer's archive held here (under the account's data key, as its backup would be), the account
	 * under the private data password given (none: the account password); the desktop logged in, on its backup.
	 */
	private RestorePanel panelOnTheOthersBackup(String privateDataPassword) throws Exception {
		// Only the path matters here: the file is stored in the archive under this path, and the
		// first test reads the restored bytes back from it.
		file = new File(tmp.getRoot(), "place/a.txt");
		final long other = started.startOtherComputer(tmp.newFolder("B"));
		final BackupController bc = started.service.getBackupController();
		// getBackupSource stays null until the service has registered the other computer as
		// backing up to this one, so storing has to wait for it.
		waitFor(() -> bc.getBackupSource(other) != null); // this computer takes the other's backups
		// The file goes in under the service's own backup ciphers, so the panel can read it only
		// with the key the service hands out or the one the prompt opens.
		BackupServerV1Test.store(bc.getBackupSource(other), bc.getBackupCiphers(), file.getPath(),
			System.currentTimeMillis() - 60000, content);
		// With a private data password set, the service gives the desktop no key, which the second
		// test sees as the prompt appearing.
		if (privateDataPassword != null)
			started.privateDataPassword(privateDataPassword);
		window = new MainWindow(display);
		// Kept in the inherited field so that stopDesktop stops this connection after the test.
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		MainWindowController controller = new MainWindowController(window, AppModel.getInstance(), services);
		services.getApplicationStatus();
		// The restore event is sent only once the login has reached the backup panel and the user
		// is known.
		waitFor(() -> window.getCurrentPanel() instanceof BackupPanel && !AppModel.getInstance().getUsers().getMyUser().isEmpty());
		// other is the computer id returned by startOtherComputer, so the panel shows that
		// computer's backup held here.
		controller.handleEvent(new RestorePanel.Event.ShowPanelEvent(window, other)); // the other computer's backup
		assertTrue(window.getCurrentPanel() == window.getRestorePanel());
		return window.getRestorePanel();
	}

	/** The tree opens the folders, each the only child, down to the file. */
	private TreeItem file(Tree tree) {
		// A one-element array lets the lambda hand back the item it reached, because captured
		// locals must be effectively final.
		final TreeItem[] leaf = new TreeItem[1];
		waitFor(() -> {
			TreeItem at = tree.getItemCount() == 1 ? tree.getItem(0) : null;
			// Descends only while a node has exactly one child and is expanded; waitFor repeats
			// this, pumping the display, until the panel has loaded and opened each folder level
			// and the node reached is a.txt.
			while (at != null && at.getItemCount() == 1 && at.getExpanded())
				at = at.getItem(0);
			leaf[0] = at;
			return at != null && at.getText().equals("a.txt");
		});
		return leaf[0];
	}

	@Test
	public void thePanelBrowsesTheArchiveWithTheServicesKeyAndItsRestoreJobRestoresTheFile() throws Exception {
		final RestorePanel panel = panelOnTheOthersBackup(null);
		final Tree tree = find(panel, Tree.class).get(0);
		final TreeItem leaf = file(tree);
		// No prompt, because the service handed the desktop the account's data key.
		assertTrue(find(panel, RestoreDataPasswordPrompt.class).isEmpty());
		leaf.setChecked(true);
		// setChecked alone fires no event, so a Selection event carrying the item and detail CHECK
		// is sent by hand, as a click on the box would send it.
		Event check = new Event();
		check.item = leaf;
		check.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, check);
		final Button restore = button(panel, "button.restore");
		waitFor(restore::isEnabled); // the size came
		restore.notifyListeners(SWT.Selection, new Event());
		// Done when the job list holds exactly one row and that row's progress bar reads 100; only
		// then are the restored bytes compared.
		waitFor(() -> {
			List<RestoreJobComponent> rows = find(panel, RestoreJobComponent.class);
			return rows.size() == 1 && find(rows.get(0), ProgressBar.class).get(0).getPercentComplete() == 100;
		});
		assertArrayEquals(content, Files.readAllBytes(file.toPath()));
		window.getShell().close();
	}

	@Test
	public void underAPrivateDataPasswordThePromptOpensTheBackup() throws Exception {
		final RestorePanel panel = panelOnTheOthersBackup("private1");
		waitFor(() -> find(panel, RestoreDataPasswordPrompt.class).size() == 1); // the service gave no key
		final RestoreDataPasswordPrompt prompt = find(panel, RestoreDataPasswordPrompt.class).get(0);
		final Text password = find(prompt, Text.class).get(0);
		final Button ok = button(prompt, "button.ok");
		password.setText("wrong1");
		ok.notifyListeners(SWT.Selection, new Event());
		// Built through Errors.get from the same error code the service returns, so the expected
		// text follows the bundle's wording.
		final String incorrect = Errors.get(new CPErrors.Error(CPErrors.UseDataPassword.INCORRECT_PASSWORD));
		waitFor(() -> find(prompt, Label.class).stream().anyMatch(l -> l.getText().equals(incorrect)));
		final Tree tree = find(panel, Tree.class).get(0);
		// A wrong password must leave the tree empty, with nothing of the archive shown.
		assertEquals(0, tree.getItemCount());
		password.setText("private1");
		ok.notifyListeners(SWT.Selection, new Event());
		// Reaching a.txt proves the right password opened the backup, after which the prompt must
		// be disposed.
		file(tree);
		assertTrue(prompt.isDisposed());
		window.getShell().close();
	}
}
