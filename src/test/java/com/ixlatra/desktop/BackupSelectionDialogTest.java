package com.ixlatra.desktop;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.task.backup.BackupSelectionDialog;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.i18n.Text;
import com.renrilin.io.path.Path;
import com.renrilin.messaging.Location;
import com.renrilin.os.file.RemotePath;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The backup selection dialog shows the folders the service lists (a temp folder here; the service end is a UIServer
 * on a free loopback port that lists the disk as part 005's UIController does), loads a folder's children when it is
 * opened, and checking a folder selects it in the backup set's path set on OK. Needs a display (xvfb-run).
 */
public class BackupSelectionDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Display display;
	private FolderService service;
	private Services services;

	/** Answers the path requests from the disk. */
	public static class FolderService extends ServicesTest.ServiceEnd {
		private final File root;

		FolderService(Location location, File root) {
			super(location);
			this.root = root;
		}

		public void receiveMessage(GetRootPathsMessage message) {
			RemotePath path = new RemotePath(root.getPath(), true);
			path.setExists(true);
			sendResponse(message, new GetRootPathsResponseMessage(Collections.singletonList(path)));
		}

		public void receiveMessage(GetChildrenPathsMessage message) {
			List<RemotePath> children = new ArrayList<RemotePath>();
			for (File f : new File(message.getParentPath().getSafePath()).listFiles()) {
				RemotePath path = new RemotePath(f);
				path.setExists(true);
				children.add(path);
			}
			sendResponse(message, new GetChildrenPathsResultMessage(children));
		}
	}

	@Before
	public void setUp() throws Exception {
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		Display left = Display.findDisplay(Thread.currentThread());
		if (left != null)
			left.dispose();
		Text.setInstance(CPText.getTextInstance());
		Properties args = new Properties();
		args.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
		new DesktopProperties(args);
		display = new Display();
		AppModel.getInstance(); // the models, ConfigModel among them
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		service = new FolderService(new Location("127.0.0.1", port), tmp.newFolder("home"));
		service.start();
		services = new Services("127.0.0.1", port);
		services.connect();
	}

	@After
	public void tearDown() {
		if (services != null)
			services.stop();
		if (service != null)
			service.stop();
		if (display != null)
			display.dispose();
		Text.setInstance(null);
	}

	private static <T> T find(Composite parent, Class<T> type, String text) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && (text == null || text.equals(((Button) c).getText())))
				return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem i : items)
			if (i.getText().equals(text))
				return i;
		return null;
	}

	@Test
	public void checkingAFolderSelectsIt() throws Exception {
		File home = new File(tmp.getRoot(), "home");
		File docs = new File(home, "docs");
		assertTrue(docs.mkdir() && new File(home, "music").mkdir());
		BackupSetConfig set = new BackupSetConfig();
		set.setId(1L);
		final BackupSetConfigModel model = new BackupSetConfigModel();
		model.setSet(set, false);
		final Shell shell = new Shell(display);
		shell.setSize(800, 700);
		final BackupSelectionDialog dialog = new BackupSelectionDialog(shell, model, false);
		final long deadline = System.currentTimeMillis() + 10000;
		final String[] failed = { null };
		display.timerExec(50, new Runnable() {
			public void run() {
				Shell dialogShell = dialog.getShell();
				if (System.currentTimeMillis() > deadline) {
					failed[0] = "the folders did not show";
					dialogShell.close();
					return;
				}
				Tree tree = find(dialogShell, Tree.class, null);
				TreeItem root = tree == null || tree.getItemCount() == 0 ? null : tree.getItem(0);
				TreeItem docsItem = root == null ? null : item(root.getItems(), "docs");
				if (root != null && docsItem == null && root.getItemCount() == 1 && !root.getExpanded()) {
					root.setExpanded(true); // as the user opens it
					Event e = new Event();
					e.item = root;
					tree.notifyListeners(SWT.Expand, e);
				}
				if (docsItem == null || item(root.getItems(), "music") == null) {
					display.timerExec(50, this);
					return;
				}
				docsItem.setChecked(true);
				Event e = new Event();
				e.item = docsItem;
				e.detail = SWT.CHECK;
				tree.notifyListeners(SWT.Selection, e);
				find(dialogShell, Button.class, CPText.getString("button.ok")).notifyListeners(SWT.Selection, new Event());
			}
		});
		dialog.open();
		assertTrue(failed[0], failed[0] == null);
		assertTrue(model.getPathSet().getValue().isSelected(new Path(docs)));
		assertFalse(model.getPathSet().getValue().isSelected(new Path(new File(home, "music"))));
		shell.dispose();
	}
}
