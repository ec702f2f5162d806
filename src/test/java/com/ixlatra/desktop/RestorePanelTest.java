package com.ixlatra.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.restore.RestorePanelController;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.os.file.FileStat;
import com.renrilin.i18n.Text;
import com.renrilin.io.path.FileId;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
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
 * The restore panel browses this computer's backup at a destination: the service (a UIServer on a free loopback port)
 * answers the browse (and a search) with file versions encrypted with the backup's data key, which the panel's tree
 * decrypts and shows; checking a file asks for its size, and Restore sends a restore job of the checked file. Needs a display
 * (xvfb-run).
 */
public class RestorePanelTest {

	private static final long ME = 7001L, DESTINATION = 7002L;
	private static final String FILE = "/home/ann/report.txt";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Display display;
	private BackupService service;
	private Services services;

	/** Answers the browse of the backup from one file version, and its size. */
	public static class BackupService extends ServicesTest.ServiceEnd {
		private final BackupCiphers ciphers;
		private final FileVersion file = new FileVersion(new BackupFile(FileId.getFileId(FILE), FileId.ROOT_ID,
			FileStat.FILE, FILE), new Version(1000L, 900L, 42L, new MD5Value(new byte[16]), FileStat.FILE));

		BackupService(Location location, DataKey key) {
			super(location);
			ciphers = new BackupCiphers(key);
		}

		public void receiveMessage(GetChildrenFileVersionsMessage message) {
			SecureFileVersionSet set = new SecureFileVersionSet();
			if (message.getBackupQueryData().getFileId().equals(FileId.ROOT_ID)) {
				set.add(new SecureFileVersion(file, ciphers.getDefaultCipherPair128()));
			}
			sendMessage(message, new GetChildrenFileVersionsResultMessage(message.getBackupQueryData(), set));
		}

		public void receiveMessage(SearchFileVersionsMessage message) {
			SecureFileVersionSet set = new SecureFileVersionSet();
			if (FILE.matches(message.getSearchRegex())) {
				set.add(new SecureFileVersion(file, ciphers.getDefaultCipherPair128()));
			}
			sendMessage(message, new SearchFileVersionsResultMessage(message.getBackupQueryData(), set));
		}

		public void receiveMessage(GetFileContentsMessage message) {
			FileContents contents = new FileContents(message.getBackupQueryData().getFileId());
			contents.addToContents(new SecureFileVersion(file, ciphers.getDefaultCipherPair128()));
			contents.setDone(true);
			sendMessage(message, new GetFileContentsResultMessage(message.getBackupQueryData(), contents));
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
		AppModel.getInstance();
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		DataKey key = new DataKey();
		SystemModel.getInstance().setSecurityKey(null, true, key); // this computer's own (custom) key
		service = new BackupService(new Location("127.0.0.1", port), key);
		service.start();
		services = new Services("127.0.0.1", port);
		services.connect();
	}

	@After
	public void tearDown() {
		SystemModel.getInstance().setSecurityKey(null, false, null);
		if (services != null)
			services.stop();
		if (service != null)
			service.stop();
		if (display != null)
			display.dispose();
		Text.setInstance(null);
	}

	private static <T> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				return type.cast(c);
			T found = c instanceof Composite ? find((Composite) c, type) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private void waitFor(java.util.function.BooleanSupplier done) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	@Test
	public void browsingAndRestoringAFile() throws Exception {
		User me = new User();
		me.setUserId(42);
		AppModel.getInstance().getUsers().setUsers(42, me);
		Computer mine = new Computer(ME);
		mine.setSelf(true);
		Computer destination = new Computer(DESTINATION);
		destination.setTarget(true);
		SocialNetworkModel.getInstance().getComputers().setComputers(mine, destination);

		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(700, 500);
		final RestorePanel panel = new RestorePanel(shell);
		new RestorePanelController(panel).reset(null); // this computer's backup
		shell.open();
		final Tree tree = find(panel, Tree.class);
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getText().equals("report.txt"));
		assertEquals("report.txt", tree.getItem(0).getText());

		org.eclipse.swt.widgets.Text search = find(panel, org.eclipse.swt.widgets.Text.class);
		search.setText("REPORT"); // a search finds it by name, ignoring case, under the search node
		findButton(panel, CPText.getString("button.search")).notifyListeners(SWT.Selection, new Event());
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getItemCount() == 1
			&& tree.getItem(0).getItem(0).getText().equals("report.txt"));
		assertEquals("report.txt", tree.getItem(0).getItem(0).getText());
		search.setText(""); // the whole backup again
		findButton(panel, CPText.getString("button.search")).notifyListeners(SWT.Selection, new Event());
		waitFor(() -> tree.getItemCount() == 1 && tree.getItem(0).getText().equals("report.txt"));

		TreeItem item = tree.getItem(0);
		item.setChecked(true);
		Event check = new Event();
		check.item = item;
		check.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, check);
		final Button restore = findButton(panel, CPText.getString("button.restore"));
		waitFor(restore::isEnabled); // the size came
		restore.notifyListeners(SWT.Selection, new Event());
		Message m;
		do {
			m = service.received.poll(30, TimeUnit.SECONDS);
		} while (m != null && !(m instanceof AddRestoreMessage));
		assertTrue(m instanceof AddRestoreMessage);
		RestoreJob job = ((AddRestoreMessage) m).getJob();
		assertEquals(ME, job.getSourceId());
		assertEquals(DESTINATION, job.getTargetId());
		assertEquals(Arrays.asList(FILE), job.getRestoreGroups().get(0).getPathSet().getAllPaths().stream()
			.map(p -> p.getSafePath()).collect(java.util.stream.Collectors.toList()));
		shell.dispose();
	}

	private static Button findButton(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().equals(text))
				return (Button) c;
			Button found = c instanceof Composite ? findButton((Composite) c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
