package com.ixlatra.desktop;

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

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

import static com.ixlatra.desktop.view.LoginPanelTest.find;

/**
 * On the settings' backup tab against the started service (StartedService, the account registered), the files
 * portlet opens the backup selection dialog; the dialog browses the service's folders from its root down to a folder
 * the test makes, the folder is checked, OK and the settings' save: the service's config holds the selected path.
 * Needs a display (xvfb-run).
 */
public class BackupSelectionDialogTest extends StartedDesktop {

	@Before
	public void logIn() throws Exception {
		StartedService.logIn(started.uiPort, StartedService.PASSWORD, true);
	}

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

	@Test
	public void theDialogBrowsesTheServicesFoldersAndSavesASelection() throws Exception {
		final File docs = tmp.newFolder("home", "docs");
		tmp.newFolder("home", "music");
		final MainWindow window = new MainWindow(display);
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		new MainWindowController(window, AppModel.getInstance(), services);
		services.getApplicationStatus();
		waitFor(() -> window.getCurrentPanel() instanceof BackupPanel && !AppModel.getInstance().getUsers().getMyUser().isEmpty());
		window.showPanel(SettingsPanel.class, null);
		final SettingsPanel settings = (SettingsPanel) window.getCurrentPanel();
		settings.selectTab(SettingsPanel.Tabs.BACKUP);
		Composite files = find((Composite) settings.getTab(SettingsPanel.Tabs.BACKUP), FilesToBackupComposite.class).get(0);
		final long deadline = System.currentTimeMillis() + 120000;
		final boolean[] saved = { false };
		display.timerExec(100, new Runnable() {
			public void run() { // browses from the root down to docs, a level each time its children have come
				Shell dialog = null;
				for (Shell s : display.getShells())
					dialog = s != window.getShell() ? s : dialog;
				Tree tree = dialog == null ? null : find(dialog, Tree.class).get(0);
				TreeItem at = tree == null || tree.getItemCount() == 0 ? null : tree.getItem(0);
				for (String name : docs.getPath().substring(1).split("/")) {
					TreeItem next = at == null ? null : item(at, name);
					if (next == null && at != null && !at.getExpanded()) {
						at.setExpanded(true); // as the user opens it
						Event e = new Event();
						e.item = at;
						tree.notifyListeners(SWT.Expand, e);
					}
					at = next;
				}
				if (at == null) {
					if (System.currentTimeMillis() < deadline)
						display.timerExec(100, this);
					else if (dialog != null)
						dialog.close();
					return;
				}
				at.setChecked(true);
				Event e = new Event();
				e.item = at;
				e.detail = SWT.CHECK;
				tree.notifyListeners(SWT.Selection, e);
				button(dialog, "button.ok").notifyListeners(SWT.Selection, new Event());
				saved[0] = true;
			}
		});
		button(files, "button.select", "button.changing").notifyListeners(SWT.Selection, new Event()); // till it closes
		assertTrue("the dialog did not browse to " + docs, saved[0]);
		for (org.eclipse.swt.widgets.Control c : settings.getChildren())
			if (c instanceof SubmitForm) // the panel's save row
				button((Composite) c, "button.save").notifyListeners(SWT.Selection, new Event());
		waitFor(() -> started.service.getConfig().serviceBackup.backup.backupSets.get(1L).backupPaths.pathSet.getValue()
			.isSelected(new Path(docs)));
		window.getShell().close();
	}
}
