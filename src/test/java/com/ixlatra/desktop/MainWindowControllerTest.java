/*
 * Opens the real main window with its controller against one service shared by the whole class,
 * plus a second computer of the same account, and checks that panels, tabs and saves show and
 * change the service's state. Each test builds a new Display and a new connection, opens the
 * window as the desktop's start does and pumps the display until the backup panel shows; tearDown
 * clears the shared login flag and disposes both. What one test saves stays in the service or in
 * AppModel for the next, so tests undo it or do not depend on it.
 */
package com.ixlatra.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.controllers.MainWindowController;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.backup.BackupDestination;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.backup.BackupSetDestinationComposite;
import com.ixlatra.desktop.task.destinations.DestinationsComputersTab;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.desktop.utils.Errors;
import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.StartedService;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.text.ConnectionDiscoveryStatusText;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.i18n.Text;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window through its controller against the started service (StartedService: the authority stand-in, this
 * JVM's service with the account registered, and another computer of the account in its own process): the start's
 * status gives the service's licence, the models load and the backup panel shows; the task buttons switch between
 * the panels (restore, settings, history, destinations, backup); the restore panel shows a row per job of the restore
 * queue (given to the controller here); the backup panel shows the other computer as a
 * destination with the stats the service reports for it; the settings tabs show the config and save a change, which
 * the service then holds, and the history panel shows the service's history log; deauthorized, the window goes back to
 * the login panel. Needs a display (xvfb-run).
 */
public class MainWindowControllerTest {

	/**
	 * Class-wide, since the service and its folders live for every test of the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static StartedService started;
	/**
	 * Used to find the second computer's rows in panels and its state in the service.
	 */
	private static long other; // the account's other computer

	private Display display;
	private Services services;
	private MainWindowController controller;

	@BeforeClass
	public static void startTheService() throws Exception {
		// Skips the whole class when there is no display, before any service is started.
		Assume.assumeTrue("no display", System.getenv("DISPLAY") != null);
		started = new StartedService(tmp.newFolder("service"));
		other = started.startOtherComputer(tmp.newFolder("B"));
	}

	@AfterClass
	public static void stopTheService() throws Exception {
		if (started != null)
			started.stop();
	}

	@Before
	public void setUp() {
		// A display left on this thread by another test is disposed before a new one is made.
		Display left = Display.findDisplay(Thread.currentThread()); // SWT allows one display at a time
		if (left != null)
			left.dispose();
		// Texts are set before any widget is built, so labels resolve through the service's
		// bundle.
		Text.setInstance(CPText.getTextInstance());
		Properties args = new Properties();
		args.setProperty("ui.file", new File(tmp.getRoot(), "ui.properties").getPath());
		// The object is built only so the desktop's ui settings use a file in the temp folder.
		new DesktopProperties(args);
		display = new Display();
	}

	@After
	public void tearDown() {
		// AppModel is a singleton shared by all tests, so its login flag is cleared for the next
		// one.
		AppModel.getInstance().getLicenseModel().setLoggedIn(false);
		if (services != null)
			services.stop();
		if (display != null)
			display.dispose();
		Text.setInstance(null);
	}

	/** Runs the display till done (30 s at most). */
	private void waitFor(BooleanSupplier done) {
		// Each pass checks done first, then handles one pending event; with nothing pending a 100
		// ms timer is posted so sleep wakes to check done again.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			// Fails after 30 s instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				display.timerExec(100, () -> {
				});
				display.sleep();
			}
		}
	}

	/** As the start opens it: connected to the service, which is logged in, its status loads the models. */
	private MainWindow open() throws Exception {
		MainWindow window = new MainWindow(display);
		services = new Services("127.0.0.1", started.uiPort);
		services.connect();
		// Kept so tests can hand the controller events directly.
		controller = new MainWindowController(window, AppModel.getInstance(), services);
		// The status answer loads the models and makes the controller show the backup panel.
		services.getApplicationStatus();
		waitFor(() -> window.getCurrentPanel() instanceof BackupPanel);
		return window;
	}

	/**
	 * Finds the task button by its localized text, clicks it and runs all pending events, so the
	 * panel has switched when this returns.
	 */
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
		MainWindow window = open();
		click(window, "button_task_restore");
		assertTrue(window.getCurrentPanel() instanceof RestorePanel);
		// The restore job is handed to the controller directly instead of coming from the service.
		RestoreJobsResponseMessage jobs = new RestoreJobsResponseMessage();
		jobs.setJobs(Arrays.asList(new RestoreJob(9L, 42, 7001L, 7002L)));
		controller.handleEvent(jobs);
		// Exactly one row for the one job.
		assertEquals(1, java.util.Arrays.stream(window.getRestorePanel().getChildren())
			.filter(c -> c instanceof com.ixlatra.desktop.task.restore.RestoreJobComponent).count()); // the job's row
		click(window, "button_task_settings");
		assertTrue(window.getCurrentPanel() instanceof SettingsPanel);
		click(window, "button_task_history");
		assertTrue(window.getCurrentPanel() instanceof HistoryPanel);
		click(window, "button_task_destinations");
		assertTrue(window.getCurrentPanel() instanceof DestinationsPanel);
		click(window, "button_task_backup");
		assertTrue(window.getCurrentPanel() instanceof BackupPanel);
		window.getShell().close();
	}

	/** The other computer, an available destination, with the stats the service reports for it. */
	@Test
	public void theBackupPanelShowsTheDestinationAndItsStats() throws Exception {
		MainWindow window = open();
		// Stats arrive separately, so the test waits until the other computer's stats are in the
		// model.
		waitFor(() -> AppModel.getInstance().getBackupStats().getTargetBackupStats(other).getStats() != null);
		BackupDestination row = null;
		// Keeps the last destination whose computer is the other one.
		for (BackupDestination d : window.getBackupPanel().getDestinations().getDestinations())
			row = d.getComputer().getGuid() == other ? d : row;
		assertNotNull(row);
		// The row's first child is the label showing the name the service holds for that computer.
		assertEquals(started.service.getComputer(other).getName(), ((Label) row.getChildren()[0]).getText());
		window.getShell().close();
	}

	/**
	 * Depth first, in child order, the text of every Text widget under parent.
	 */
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

	/**
	 * Depth-first search for the first button with exactly this text, or null.
	 */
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
	 * The account tab shows the user, this computer and the authority; on the backup tab the default set's schedule
	 * (always); choosing "between", checking (unchecking) the other computer as a destination and saving: the service
	 * holds both, and the history panel shows the service's history log, which tells of the save.
	 */
	@Test
	public void theSettingsTabsShowTheConfigAndSaveAChange() throws Exception {
		MainWindow window = open();
		click(window, "button_task_settings");
		SettingsPanel settings = (SettingsPanel) window.getCurrentPanel();
		List<String> shown = texts((Composite) settings.getTab(SettingsPanel.Tabs.ACCOUNT));
		// The account tab must show the user, this computer's guid and the authority's address.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList(StartedService.USER,
			String.valueOf(started.service.getGuid()), started.service.getConfig().servicePeer.authority.getValue().getFullAddress())));

		settings.selectTab(SettingsPanel.Tabs.BACKUP);
		Composite tab = (Composite) settings.getTab(SettingsPanel.Tabs.BACKUP);
		Button always = button(tab, CPText.getString("Settings.Backup.Schedule.always"));
		Button between = button(tab, CPText.getString("Settings.Backup.Schedule.between"));
		// Starts from the default always schedule; setSelection sends no event, so the radio pair
		// is switched by hand and the listener fired.
		assertTrue(always.getSelection() && !between.getSelection());
		always.setSelection(false);
		between.setSelection(true);
		between.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		Button destination = null; // the set's destinations portlet: the other computer's row
		// The other computer's row; its first child is its check box.
		for (BackupSetDestinationComposite row : com.ixlatra.desktop.view.LoginPanelTest.find(tab, BackupSetDestinationComposite.class))
			destination = row.getComputer().getGuid() == other ? (Button) row.getChildren()[0] : destination;
		boolean wasDestination = destination.getSelection(); // the destinations tab's Start backup may have made it one
		// Flipping whatever state it had makes a change either way.
		destination.setSelection(!wasDestination);
		destination.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		// Pending events run so the panel can enable its save.
		while (display.readAndDispatch()) {
		}
		Button save = null;
		for (Control c : settings.getChildren())
			if (c instanceof SubmitForm) // the panel's save row
				save = button((Composite) c, CPText.getString("button.save"));
		assertTrue(save.isEnabled());
		save.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		ServiceConfig held = started.service.getConfig();
		// Polls the service's config until the destination has flipped and the run window is no
		// longer always.
		waitFor(() -> held.serviceBackup.backup.backupSets.get(1L).isDestination(other) != wasDestination
			&& !held.serviceBackup.backup.backupSets.get(1L).backupRunWindow.getValue().isAlways());
		click(window, "button_task_history");
		waitFor(() -> !window.getHistoryPanel().getText().isEmpty()); // the service's history log
		// The panel shows the start of the log file, so the file must begin with the panel's text.
		File log = HistoryLogger.getFile(started.service.getConfig().historyLog.getPattern());
		String history = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(history, history.startsWith(window.getHistoryPanel().getText()));
		window.getShell().close();
	}

	/**
	 * On the destinations' Computers tab (the user's other computers), the other computer renamed and saved: the service
	 * holds the new name; its Start backup: the service holds it as a target, a destination of the backup set, and backs
	 * up to it.
	 */
	@Test
	public void theDestinationsTabSavesANewNameAndStartsTheBackup() throws Exception {
		MainWindow window = open();
		click(window, "button_task_destinations");
		DestinationsComputersTab tab = (DestinationsComputersTab) ((DestinationsPanel) window.getCurrentPanel())
			.getTab(DestinationsPanel.Tab.COMPUTER);
		// Selecting the other computer fills the tab's fields, one of them with its current name.
		tab.selectComputer(other);
		org.eclipse.swt.widgets.Text name = null;
		for (org.eclipse.swt.widgets.Text t : com.ixlatra.desktop.view.LoginPanelTest.find(tab, org.eclipse.swt.widgets.Text.class))
			name = t.getText().equals(started.service.getComputer(other).getName()) ? t : name;
		name.setText("den");
		// Pending events run so the tab reacts to the new text and enables save.
		while (display.readAndDispatch()) {
		}
		Button save = button(tab, CPText.getString("button.save"));
		assertTrue(save.isEnabled());
		save.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		// The save is done once the service reports the new name.
		waitFor(() -> "den".equals(started.service.getComputer(other).getName()));
		// Start backup must make the other computer a target, have its backup client used for
		// backup and add it to set 1's destinations.
		button(tab, CPText.getString("button.startBackup")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		waitFor(() -> started.service.getComputer(other).isTarget()
			&& started.service.getBackupController().getBackupClientV1(other).isUsingForBackup()
			&& started.service.getConfig().serviceBackup.backup.backupSets.get(1L).isDestination(other));
		window.getShell().close();
	}

	/**
	 * The account tab shows the licence the authority gave (the unpaid one: its name and key), the backup panel this
	 * computer's backup code, as the service holds them; the network tab the config's traffic class.
	 */
	@Test
	public void theAccountTabAndTheBackupPanelShowTheLicenceAndTheBackupCode() throws Exception {
		MainWindow window = open();
		// Licence and code come from the service, so the UI is compared with what the service
		// holds.
		ILicense licence = started.service.getModel().getLicense();
		String code = started.service.getModel().getSocial().getMyComputer().getBackupCode();
		assertTrue(LangUtils.hasValue(licence.getName()) && LangUtils.hasValue(licence.getKey()) && LangUtils.hasValue(code));
		boolean shown = false;
		for (Link l : com.ixlatra.desktop.view.LoginPanelTest.find(window.getBackupPanel(), Link.class))
			shown |= l.getText().contains(code);
		assertTrue(shown);
		click(window, "button_task_settings");
		Composite account = (Composite) ((SettingsPanel) window.getCurrentPanel()).getTab(SettingsPanel.Tabs.ACCOUNT);
		assertTrue(texts(account).contains(licence.getKey()));
		shown = false;
		for (Label l : com.ixlatra.desktop.view.LoginPanelTest.find(account, Label.class))
			shown |= l.getText().equals(licence.getName());
		assertTrue(shown);
		Composite network = (Composite) ((SettingsPanel) window.getCurrentPanel()).getTab(SettingsPanel.Tabs.NETWORK);
		// Only the combo offering High throughput is checked; the tab's other combos are skipped.
		for (Combo c : com.ixlatra.desktop.view.LoginPanelTest.find(network, Combo.class))
			if (Arrays.asList(c.getItems()).contains("High throughput")) // the traffic class: the config's NORMAL
				assertEquals("Normal", c.getText());
		long before = started.service.getPeer().getConnectionDiscoveryStatus().getLastEndTime(); // Test connection: the result
		button(network, CPText.getString("Settings.Network.connectionDiscoveryButton")).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		// The discovery run is over once its last end time passes the value read before the click;
		// then the tab must show its status line.
		waitFor(() -> started.service.getPeer().getConnectionDiscoveryStatus().getLastEndTime() > before);
		waitFor(() -> texts(network).contains(ConnectionDiscoveryStatusText.getStatusLine(started.service.getPeer().getConnectionDiscoveryStatus())));
		window.getShell().close();
	}

	/**
	 * The typed `deauthorize` (as the command dialog sends it) deauthorizes the service: the window goes back to the
	 * login panel. The service is logged in again for the other tests.
	 */
	@Test
	public void aDeauthorizedDesktopShowsTheLoginPanel() throws Exception {
		MainWindow window = open();
		try {
			// Sent as text, the way a typed command is.
			services.sendCommand("deauthorize");
			waitFor(() -> window.getCurrentPanel() instanceof LoginPanel);
		} finally {
			StartedService.logIn(started.uiPort, StartedService.PASSWORD, false);
		}
		window.getShell().close();
	}

	/**
	 * No screen shows a text key the bundle lacks ("!key!"): every panel and tab, with a restore job's row and the
	 * other computer selected on the destinations' Computers tab; nor does an error the desktop shows for a code.
	 */
	@Test
	public void noScreenShowsARawTextKey() throws Exception {
		MainWindow window = open();
		RestoreJobsResponseMessage jobs = new RestoreJobsResponseMessage();
		// A job whose guids are this service's and the other computer's.
		jobs.setJobs(Arrays.asList(new RestoreJob(10L, 42, started.service.getGuid(), other)));
		controller.handleEvent(jobs);
		((DestinationsComputersTab) window.getDestinationPanel().getTab(DestinationsPanel.Tab.COMPUTER)).selectComputer(other);
		List<String> shown = new ArrayList<String>();
		// Collects the text of every label, button, link and text field, the items of every combo
		// and the title of every tab in the whole window.
		for (Control c : com.ixlatra.desktop.view.LoginPanelTest.find(window.getShell(), Control.class)) {
			shown.add(c instanceof Label ? ((Label) c).getText() : c instanceof Button ? ((Button) c).getText()
				: c instanceof Link ? ((Link) c).getText() : c instanceof org.eclipse.swt.widgets.Text
					? ((org.eclipse.swt.widgets.Text) c).getText() : c instanceof Combo ? Arrays.toString(((Combo) c).getItems()) : "");
			for (TabItem t : c instanceof TabFolder ? ((TabFolder) c).getItems() : new TabItem[0])
				shown.add(t.getText());
		}
		jobs.setJobs(new ArrayList<RestoreJob>()); // the restore queue model is shared by the tests
		controller.handleEvent(jobs);
		// Every enum nested in CPErrors adds the message the desktop shows for each constant.
		for (Class<?> c : CPErrors.class.getClasses())
			for (Object e : c.isEnum() ? c.getEnumConstants() : new Object[0])
				shown.add(Errors.get((Enum<?>) e));
		for (Errors.DesktopError e : Errors.DesktopError.values())
			shown.add(Errors.get(e));
		// A raw key looks like !name! of word characters and dots; (?s) lets the match span lines,
		// and the failure lists every offending text.
		List<String> raw = new ArrayList<String>();
		for (String text : shown)
			if (text.matches("(?s).*![\\w.]+!.*"))
				raw.add(text);
		assertTrue(raw.toString(), raw.isEmpty());
		window.getShell().close();
	}
}
