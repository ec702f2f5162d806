package com.ixlatra.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.i18n.Text;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.Location;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window opens through its controller on the login panel; once the model is loaded (the "ModelLoaded" ping
 * comes back) it shows the backup panel, and the task buttons switch between the panels (restore, settings, history,
 * destinations, backup); the restore panel shows a row per job of the restore queue; showing the history asks the service for its log, which the history panel shows. The service
 * end is a UIServer on a free loopback port. The settings panel's account tab shows the user, this computer and the
 * authority of the config the controller put in the models. Needs a display (xvfb-run).
 */
public class MainWindowControllerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Display display;
	private ServicesTest.ServiceEnd service;
	private Services services;

	@Before
	public void setUp() {
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		Display left = Display.findDisplay(Thread.currentThread()); // SWT allows one display at a time
		if (left != null)
			left.dispose();
		Text.setInstance(CPText.getTextInstance());
		Properties args = new Properties();
		args.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
		new DesktopProperties(args);
		display = new Display();
	}

	private Services connect() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		service = new ServicesTest.ServiceEnd(new Location("127.0.0.1", port));
		service.start();
		services = new Services("127.0.0.1", port);
		services.connect();
		return services;
	}

	@After
	public void tearDown() {
		AppModel.getInstance().getLicenseModel().setLoggedIn(false);
		if (services != null)
			services.stop();
		if (service != null)
			service.stop();
		if (display != null)
			display.dispose();
		Text.setInstance(null);
	}

	private void click(MainWindow window, String key) {
		for (Control c : window.getTaskList().getChildren()) {
			Button b = (Button) c;
			if (b.getText().equals(CPText.getString(key))) {
				b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
				while (display.readAndDispatch()) {
				}
				return;
			}
		}
		throw new AssertionError("no task button " + key);
	}

	@Test
	public void theTaskButtonsSwitchThePanels() throws Exception {
		AppModel appModel = AppModel.getInstance();
		MainWindow window = new MainWindow(display);
		MainWindowController controller = new MainWindowController(window, appModel, connect());
		assertTrue(window.isOpen());
		assertTrue(window.getCurrentPanel() instanceof LoginPanel);

		controller.handleEvent(new PingResponseMessage("ModelLoaded"));
		assertTrue(window.getCurrentPanel() instanceof BackupPanel);

		click(window, "button_task_restore");
		assertTrue(window.getCurrentPanel() instanceof RestorePanel);
		RestoreJobsResponseMessage jobs = new RestoreJobsResponseMessage();
		jobs.setJobs(Arrays.asList(new RestoreJob(9L, 42, 7001L, 7002L)));
		controller.handleEvent(jobs);
		assertEquals(1, java.util.Arrays.stream(window.getRestorePanel().getChildren())
			.filter(c -> c instanceof com.ixlatra.desktop.task.restore.RestoreJobComponent).count()); // the job's row
		click(window, "button_task_settings");
		assertTrue(window.getCurrentPanel() instanceof SettingsPanel);
		click(window, "button_task_history");
		assertTrue(window.getCurrentPanel() instanceof HistoryPanel);
		Message m;
		do {
			m = service.received.poll(10, TimeUnit.SECONDS);
		} while (m != null && !(m instanceof GetHistoryLogMessage));
		assertTrue(m instanceof GetHistoryLogMessage);
		controller.handleEvent(new GetHistoryLogResponseMessage("first\nsecond\n".getBytes(StandardCharsets.UTF_8)));
		assertEquals("first\nsecond\n", window.getHistoryPanel().getText());
		click(window, "button_task_destinations");
		assertTrue(window.getCurrentPanel() instanceof DestinationsPanel);
		click(window, "button_task_backup");
		assertTrue(window.getCurrentPanel() instanceof BackupPanel);
		window.getShell().close();
	}

	private static List<String> texts(Composite parent) {
		List<String> found = new ArrayList<String>();
		for (Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Text)
				found.add(((org.eclipse.swt.widgets.Text) c).getText());
			if (c instanceof Composite)
				found.addAll(texts((Composite) c));
		}
		return found;
	}

	@Test
	public void theAccountTabShowsTheModels() throws Exception {
		AppModel appModel = AppModel.getInstance();
		MainWindow window = new MainWindow(display);
		MainWindowController controller = new MainWindowController(window, appModel, connect());

		User me = new User();
		me.setUserId(42);
		me.setUsername("ann@example.com");
		me.setEmail("ann@example.com");
		me.setFirstName("Ann");
		me.setLastName("Lee");
		controller.handleEvent(new UsersMessage(42, Collections.singletonList(me)));
		Computer mine = new Computer(7001L);
		mine.setUserId(42);
		mine.setSelf(true);
		controller.handleEvent(new ComputersMessage(Arrays.asList(mine), true));
		ServiceConfig config = new ServiceConfig();
		config.servicePeer.authority.setValue(new AuthorityLocation("127.0.0.1:4282"));
		GetConfigResponseMessage configMessage = new GetConfigResponseMessage();
		configMessage.setConfigXml(config.toXmlString());
		controller.handleEvent(configMessage);

		controller.handleEvent(new PingResponseMessage("ModelLoaded"));
		click(window, "button_task_settings");
		SettingsPanel settings = (SettingsPanel) window.getCurrentPanel();
		List<String> shown = texts((Composite) settings.getTab(SettingsPanel.Tabs.ACCOUNT));
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ann", "Lee", "ann@example.com", "7001",
			"127.0.0.1:4282")));
		window.getShell().close();
	}

	private static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && ((Button) c).getText().equals(text))
				return (Button) c;
			Button found = c instanceof Composite ? button((Composite) c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The settings' backup tab shows the default backup set's schedule (always) and its destination from the config;
	 * choosing "between", unchecking the destination and saving sends the changed config to the service.
	 */
	@Test
	public void theBackupTabSavesTheSchedule() throws Exception {
		MainWindow window = new MainWindow(display);
		MainWindowController controller = new MainWindowController(window, AppModel.getInstance(), connect());
		User me = new User();
		me.setUserId(42);
		me.setUsername("ann@example.com");
		me.setEmail("ann@example.com");
		me.setFirstName("Ann");
		me.setLastName("Lee");
		controller.handleEvent(new UsersMessage(42, Collections.singletonList(me)));
		Computer mine = new Computer(7001L);
		mine.setUserId(42);
		mine.setSelf(true);
		Computer other = new Computer(7002L);
		other.setUserId(42);
		other.setName("den");
		other.setTarget(true);
		controller.handleEvent(new ComputersMessage(Arrays.asList(mine, other), true));
		ServiceConfig config = new ServiceConfig();
		config.serviceBackup.backup.backupSets.get(1L).destinations.add(new DestinationConfig(7002L));
		GetConfigResponseMessage configMessage = new GetConfigResponseMessage();
		configMessage.setConfigXml(config.toXmlString());
		controller.handleEvent(configMessage);
		controller.handleEvent(new PingResponseMessage("ModelLoaded"));
		click(window, "button_task_settings");
		SettingsPanel settings = (SettingsPanel) window.getCurrentPanel();
		settings.selectTab(SettingsPanel.Tabs.BACKUP);
		Composite tab = (Composite) settings.getTab(SettingsPanel.Tabs.BACKUP);
		Button always = button(tab, CPText.getString("Settings.Backup.Schedule.always"));
		Button between = button(tab, CPText.getString("Settings.Backup.Schedule.between"));
		assertTrue(always.getSelection() && !between.getSelection());

		always.setSelection(false);
		between.setSelection(true);
		between.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		Button den = button(tab, "den"); // the set's destinations portlet shows its destination
		assertTrue(den.getSelection());
		den.setSelection(false);
		den.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		while (display.readAndDispatch()) {
		}
		Button save = null;
		for (Control c : settings.getChildren())
			if (c instanceof SubmitForm) // the panel's save row
				save = button((Composite) c, CPText.getString("button.save"));
		assertTrue(save.isEnabled());
		save.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		while (display.readAndDispatch()) {
		}
		Message m;
		do {
			m = service.received.poll(10, TimeUnit.SECONDS);
		} while (m != null && !(m instanceof UpdateConfigRequestMessage));
		assertTrue(m instanceof UpdateConfigRequestMessage);
		ServiceConfig saved = new ServiceConfig();
		String xml = ((UpdateConfigRequestMessage) m).getConfigXml();
		saved.fromXml(xml);
		assertTrue(!saved.serviceBackup.backup.backupSets.get(1L).backupRunWindow.getValue().isAlways());
		assertTrue(!saved.serviceBackup.backup.backupSets.get(1L).isDestination(7002L));
		window.getShell().close();
	}
}
