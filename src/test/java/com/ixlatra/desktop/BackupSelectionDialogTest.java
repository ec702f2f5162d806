/*
 * Drives the real desktop UI against a started service: it opens the main window, opens the backup
 * selection dialog from a FilesToBackupComposite and walks the dialog's tree down to a folder the
 * test made. Because the click that opens the dialog only returns once the dialog closes, choose
 * first schedules a display timer that finds the dialog, expands each tree level as its children
 * load and tries again every 100 ms until the folder appears or two minutes pass. The result is
 * read from backup set 1 in the service's config; on the settings tab it appears only after the
 * panel's own save.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.backup.FilesToBackupComposite;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.StartedService;
import com.renrilin.io.path.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

import static com.ixlatra.desktop.view.LoginPanelTest.find;

/**
 * Against the started service (StartedService, the account registered), the files to back up (FilesToBackupComposite)
 * open the backup selection dialog; the dialog browses the service's folders from its root down to a folder the test
 * makes and the folder is checked. On the backup panel the dialog's save sends it at once: the service's config holds
 * the selected path and the panel shows it; on the settings' backup tab it is OK, then the settings' save. Needs a
 * display (xvfb-run).
 */
public class BackupSelectionDialogTest extends StartedDesktop {

	/**
	 * Each test logs the service in first, so the main window can reach the backup panel.
	 */
	@Before
	public void logIn() throws Exception {
		StartedService.logIn(started.uiPort, StartedService.PASSWORD, true);
	}

	/**
	 * The first button whose text matches the localized text of any key, or null; the files
	 * composite labels its button with one of two keys.
	 */
	private static Button button(Composite parent, String... keys) {
		for (Button b : find(parent, Button.class))
			for (String key : keys)
				if (b.getText().equals(CPText.getString(key)))
					return b;
		return null;
	}

	/** The item of the name among the children (none while they load). */
	private static TreeItem item(TreeItem parent, String name) {
		for (TreeItem i : parent.getItems())
			if (i.getText().equals(name))
				return i;
		return null;
	}

	/** The main window against the started service, logged in, on the backup panel. */
	private MainWindow open() throws Exception {
		// The desktop's own start sequence: connect, hand the connection to the controller, ask
		// for status, then wait for the backup panel and a filled-in user.
		final MainWindow window = new MainWindow(display);
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		new MainWindowController(window, AppModel.getInstance(), services);
		services.getApplicationStatus();
		waitFor(() -> window.getCurrentPanel() instanceof BackupPanel && !AppModel.getInstance().getUsers().getMyUser().isEmpty());
		return window;
	}

	/**
	 * Clicks the files' change button; in the dialog it opens, browses the service's folders from the root down to the
	 * folder, a level each time its children have come, checks it and clicks the button of the key.
	 */
	private void choose(final Shell window, Composite files, final File folder, final String key) {
		// Two minutes for the dialog to appear and every folder level to load; after that the
		// dialog is closed and the assertion below fails.
		final long deadline = System.currentTimeMillis() + 120000;
		// Set by the timer task on the UI thread and read after the blocking click returns, on the
		// same thread.
		final boolean[] chosen = { false };
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell dialog = null;
				// The dialog is any shell other than the main window; when there are several, the
				// last one listed wins.
				for (Shell s : display.getShells())
					dialog = s != window ? s : dialog;
				Tree tree = dialog == null ? null : find(dialog, Tree.class).get(0);
				// The tree's root item, or null while the dialog or its first row is not there
				// yet.
				TreeItem at = tree == null || tree.getItemCount() == 0 ? null : tree.getItem(0);
				// The folder's absolute path without its leading slash is split into names, each
				// looked up under the previous item: for /a/home/docs that is a, then home, then
				// docs.
				for (String name : folder.getPath().substring(1).split("/")) {
					TreeItem next = at == null ? null : item(at, name);
					// A level not found and not yet expanded is expanded and the Expand event
					// fired, as a user's click would, so the dialog loads its children; the walk
					// stops there until a later tick finds them.
					if (next == null && at != null && !at.getExpanded()) {
						at.setExpanded(true); // as the user opens it
						Event e = new Event();
						e.item = at;
						tree.notifyListeners(SWT.Expand, e);
					}
					at = next;
				}
				// Not reached yet: try again in 100 ms, or close the dialog after the deadline so
				// the blocking click returns.
				if (at == null) {
					if (System.currentTimeMillis() < deadline)
						display.timerExec(100, this);
					else if (dialog != null)
						dialog.close();
					return;
				}
				// Records the chosen folder's siblings so a test can check which names the dialog
				// listed.
				shown.clear();
				for (TreeItem i : at.getParentItem().getItems())
					shown.add(i.getText());
				// Checking the item does not notify the dialog by itself, so a Selection event
				// with the CHECK detail is sent as a click would.
				at.setChecked(true);
				Event e = new Event();
				e.item = at;
				e.detail = SWT.CHECK;
				tree.notifyListeners(SWT.Selection, e);
				// Pressing the key's button ends the dialog, as the user would.
				button(dialog, key).notifyListeners(SWT.Selection, new Event());
				chosen[0] = true;
			}
		});
		button(files, "button.select", "button.changing").notifyListeners(SWT.Selection, new Event()); // till it closes
		assertTrue("the dialog did not browse to " + folder, chosen[0]);
	}

	/** The names shown beside the folder chosen last. */
	private final List<String> shown = new ArrayList<String>();

	private boolean selected(File folder) {
		// Reads backup set 1's path selection from the service's config, not from the desktop's
		// copy.
		return started.service.getConfig().serviceBackup.backup.backupSets.get(1L).backupPaths.pathSet.getValue()
			.isSelected(new Path(folder));
	}

	@Test
	public void theBackupPanelsChangeSavesTheSelectionAtOnceAndShowsIt() throws Exception {
		// A hidden folder beside docs lets the test see that hidden folders are not listed.
		final File docs = tmp.newFolder("home", "docs");
		tmp.newFolder("home", ".hidden");
		final MainWindow window = open();
		final FilesToBackupComposite files = find(window.getBackupPanel(), FilesToBackupComposite.class).get(0);
		choose(window.getShell(), files, docs, "button.save");
		assertFalse(shown.toString(), shown.contains(".hidden")); // "Show hidden files" is not checked
		// The backup panel saves at once: the service holds docs, and the composite's first link
		// names it.
		waitFor(() -> selected(docs) && !find(files, Link.class).isEmpty()
			&& find(files, Link.class).get(0).getText().contains("docs"));
		window.getShell().close();
	}

	@Test
	public void theSettingsBackupTabKeepsTheSelectionTillItsSave() throws Exception {
		final File docs = tmp.newFolder("home", "docs");
		tmp.newFolder("home", "music");
		final MainWindow window = open();
		// On the settings panel the dialog's OK only changes the tab; the service sees the
		// selection after the panel's save below.
		window.showPanel(SettingsPanel.class, null);
		final SettingsPanel settings = (SettingsPanel) window.getCurrentPanel();
		settings.selectTab(SettingsPanel.Tabs.BACKUP);
		choose(window.getShell(), find((Composite) settings.getTab(SettingsPanel.Tabs.BACKUP), FilesToBackupComposite.class)
			.get(0), docs, "button.ok");
		// Every save row among the panel's children gets its save button clicked.
		for (org.eclipse.swt.widgets.Control c : settings.getChildren())
			if (c instanceof SubmitForm) // the panel's save row
				button((Composite) c, "button.save").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> selected(docs));
		window.getShell().close();
	}
}
