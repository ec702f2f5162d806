/*
 * Builds one application window whose upper row of task buttons sits over a content area that
 * shows one panel at a time through a StackLayout. Each panel class is created once, lazily, and
 * cached. A button click does not switch panels directly: it sends a freshly made show event
 * through the task-list composite, and whoever listens there calls back into showPanel or
 * showTask. The task row is shown only while a task panel is on top. Login-panel listeners are
 * remembered so that a login panel created later still receives them. License-model updates,
 * possibly from other threads, are moved onto the UI thread before they switch between the login
 * panel and the backup panel.
 */
package com.ixlatra.desktop.view;

import com.ixlatra.desktop.actions.CommandAction;
import com.ixlatra.desktop.events.NextClickEvent;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.task.HistoryPanel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.task.restore.RestorePanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ActionManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The desktop's main window: the task buttons (backup, restore, settings, history, destinations, friends) over one
 * panel at a time (the login panel, or a task panel), each panel made the first time it is needed. A task button
 * sends its panel's show event to the task list's listeners (the controller), which shows it with
 * {@link #showTask(TaskPanel, IEvent)}. Once the user is logged in the window leaves the login panel for the backup
 * panel, and goes back to it when the user is no longer logged in. Ctrl+Shift+C (Cmd+Shift+C on a Mac) in the window
 * opens the command dialog ({@link CommandAction}).
 */
public class MainWindow implements IModelObserver {

	/**
	 * Logs only the login and logout panel switches at FINE level.
	 */
	private static final Logger log = Logger.getLogger(MainWindow.class.getName());

	/**
	 * The last window constructed; it stays null until a constructor finishes, because it is
	 * assigned as the constructor's final step.
	 */
	private static MainWindow instance;

	/** The task buttons: their text key and the event each sends. */
	private static final Map<String, Class<? extends IEvent>> TASKS = new LinkedHashMap<String, Class<? extends IEvent>>();
	static {
		// The map is a LinkedHashMap, so this insertion order is the left-to-right order of the
		// buttons in the RowLayout.
		TASKS.put("button_task_backup", BackupPanel.Event.ShowPanelEvent.class);
		TASKS.put("button_task_restore", RestorePanel.Event.ShowPanelEvent.class);
		TASKS.put("button_task_settings", SettingsPanel.Event.ShowPanelEvent.class);
		TASKS.put("button_task_history", HistoryPanel.Event.ShowPanelEvent.class);
		TASKS.put("button_task_destinations", DestinationsPanel.Event.ShowPanelEvent.class);
		TASKS.put("button_task_friends", FriendPanel.Event.ShowPanelEvent.class);
	}

	/**
	 * The content composite's StackLayout decides which panel is visible; topControl stays null
	 * until the first show, and open() relies on that.
	 */
	private final Shell shell;
	private final AppComposite taskList;
	private final Composite content;
	private final StackLayout stack = new StackLayout();
	/**
	 * One panel per class, keyed by the class getPanel was asked for, so each panel is created at
	 * most once for the window's lifetime.
	 */
	private final Map<Class<?>, Composite> panels = new HashMap<Class<?>, Composite>();
	/**
	 * Every listener passed to addListeners, kept so that a LoginPanel created later can be given
	 * all of them.
	 */
	private final List<IListener> listeners = new ArrayList<IListener>();
	/**
	 * Set by open() and never cleared; isOpen combines it with the shell's disposal.
	 */
	private boolean open;

	public MainWindow(Display display) {
		shell = new Shell(display);
		shell.setText(CPText.getAppName());
		shell.setLayout(new GridLayout());
		shell.setBackground(CPColor.BACKGROUND);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		taskList = new AppComposite(shell, "TaskList", SWT.NONE);
		taskList.setLayout(new RowLayout());
		taskList.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		for (final Map.Entry<String, Class<? extends IEvent>> task : TASKS.entrySet()) {
			Button b = new Button(taskList, SWT.PUSH);
			b.setText(CPText.getString(task.getKey()));
			b.setData(task.getValue());
			b.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A new event object is made on each click, with taskList as its source where
					// the event class allows it; this class itself never switches the panel here.
					taskList.sendEvent(createTaskEvent(task.getValue()));
				}
			});
		}
		content = new Composite(shell, SWT.NONE);
		content.setLayout(stack);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		shell.setSize(CPLayout.WINDOW_SIZE);
		// The task row starts hidden and excluded from the grid, so the content area fills the
		// shell until a task panel is shown.
		showTaskList(false);
		final Listener commandKey = e -> {
			// The filter sees every KeyDown on the display. Exact equality with MOD1|SHIFT (Ctrl,
			// or Cmd on a Mac) rejects extra modifiers such as Alt. Letter keys arrive as
			// lower-case key codes. The shell comparison ignores keys typed in other windows of
			// the same display.
			if (e.stateMask == (SWT.MOD1 | SWT.SHIFT) && e.keyCode == 'c' && ((Control) e.widget).getShell() == shell)
				ActionManager.run(new CommandAction());
		};
		// A display filter is used rather than a shell listener so the key works whichever child
		// widget has focus.
		display.addFilter(SWT.KeyDown, commandKey);
		// The display outlives this shell, so without this removal the filter would stay
		// registered and keep running after the window is gone.
		shell.addDisposeListener(e -> display.removeFilter(SWT.KeyDown, commandKey));
		// the models first (the config model lays out the window's backup panel when a window exists)
		AppModel.getInstance().getLicenseModel().addObserver(this);
		// The assignment comes after the observer is added, so getInstance() returns null while
		// the constructor runs, and for any update delivered during that time.
		instance = this;
	}

	/** The show event of a task: made with its (Object source) constructor, or else its no-argument one. */
	private IEvent createTaskEvent(Class<? extends IEvent> eventClass) {
		try {
			try {
				// The public (Object) constructor is tried first. NoSuchMethodException is the
				// only signal that selects the fallback.
				return eventClass.getConstructor(Object.class).newInstance(taskList);
			} catch (NoSuchMethodException e) {
				Constructor<? extends IEvent> c = eventClass.getDeclaredConstructor();
				// setAccessible lets the fallback use a no-argument constructor that is not
				// public.
				c.setAccessible(true);
				return c.newInstance();
			}
		} catch (Exception e) {
			// Any failure is rethrown unchecked to the button's selection handler, including
			// reflection errors and exceptions from the constructor itself.
			throw new IllegalStateException("Unable to make " + eventClass.getName(), e);
		}
	}

	public static MainWindow getInstance() {
		return instance;
	}

	public Shell getShell() {
		return shell;
	}

	/**
	 * The shell's own events (shown, closed, activated, deactivated) go to the listener as {@link Event}s.
	 */
	public void setListener(final IListener listener) {
		// Each call adds four more shell listeners and never removes earlier ones, so a listener
		// set twice receives every event twice.
		shell.addListener(SWT.Show, e -> listener.handleEvent(new Event.AppShowEvent(this)));
		shell.addListener(SWT.Close, e -> listener.handleEvent(new Event.AppCloseEvent(this)));
		shell.addListener(SWT.Activate, e -> listener.handleEvent(new Event.AppActivatedEvent(this)));
		shell.addListener(SWT.Deactivate, e -> listener.handleEvent(new Event.AppDeactivatedEvent(this)));
	}

	/**
	 * The listener receives the login panel's events.
	 */
	public void addListeners(IListener listener) {
		listeners.add(listener);
		// If the login panel already exists it is wired now; otherwise getPanel wires the listener
		// when it creates the panel. Either way each listener is attached once per login panel.
		LoginPanel login = (LoginPanel) panels.get(LoginPanel.class);
		if (login != null) {
			addLoginListener(login, listener);
		}
	}

	private static void addLoginListener(LoginPanel login, IListener listener) {
		login.addListener(listener, LoginPanel.Event.LoginFormSubmitEvent.class,
			LoginPanel.Event.PasswordSaltRequestEvent.class, NextClickEvent.class);
	}

	/** The task buttons; they send the panels' show events to this composite's listeners. */
	public AppComposite getTaskList() {
		return taskList;
	}

	/**
	 * Shows the panel of the class (made with its constructor taking the parent composite the first time); a task
	 * panel is shown as {@link #showTask(TaskPanel, IEvent)} does, for the context when it is an event.
	 */
	public void showPanel(Class<? extends Composite> panelClass, Object context) {
		Composite panel = getPanel(panelClass);
		if (panel instanceof TaskPanel) {
			// A context that is not an IEvent (including null) reaches the task panel's onShow as
			// null.
			showTask((TaskPanel) panel, context instanceof IEvent ? (IEvent) context : null);
		} else {
			// Panels that are not task panels, such as the login panel, are switched to directly,
			// with no hide() check on the panel being left.
			show(panel);
		}
	}

	/**
	 * Shows the task panel for the event, unless the panel shown now refuses to go (unsaved changes).
	 */
	public void showTask(TaskPanel panel, IEvent event) {
		Composite current = getCurrentPanel();
		// hide() is asked only when leaving a different task panel. Re-showing the current panel
		// skips it and just runs onShow again, and leaving the login panel is never refused.
		if (current != panel && current instanceof TaskPanel && !((TaskPanel) current).hide()) {
			return;
		}
		show(panel);
		// onShow runs after the panel is on top and laid out, so the panel sees itself visible.
		panel.onShow(event);
	}

	private void show(Composite panel) {
		// Setting topControl alone changes nothing on screen; the layout(true, true) that follows
		// makes the StackLayout show the new top.
		stack.topControl = panel;
		showTaskList(panel instanceof TaskPanel);
		content.layout(true, true);
	}

	private void showTaskList(boolean show) {
		taskList.setVisible(show);
		((GridData) taskList.getLayoutData()).exclude = !show;
		shell.layout(true, true);
	}

	public BackupPanel getBackupPanel() {
		return getPanel(BackupPanel.class);
	}

	public SettingsPanel getPreferencesPanel() {
		return getPanel(SettingsPanel.class);
	}

	public DestinationsPanel getDestinationPanel() {
		return getPanel(DestinationsPanel.class);
	}

	public FriendPanel getFriendPanel() {
		return getPanel(FriendPanel.class);
	}

	public RestorePanel getRestorePanel() {
		return getPanel(RestorePanel.class);
	}

	public HistoryPanel getHistoryPanel() {
		return getPanel(HistoryPanel.class);
	}

	private <T extends Composite> T getPanel(Class<T> panelClass) {
		Composite panel = panels.get(panelClass);
		if (panel == null) {
			try {
				// A panel class must have a public constructor taking one Composite. It is given
				// content as its parent, which is what makes it a child the StackLayout can switch
				// to.
				Constructor<? extends Composite> c = panelClass.getConstructor(Composite.class);
				panel = c.newInstance(content);
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to make the panel " + panelClass.getName(), e);
			}
			// The panel is cached before the login listeners are added, so a nested getPanel for
			// the same class during that loop gets this instance.
			panels.put(panelClass, panel);
			if (panel instanceof LoginPanel) {
				for (IListener l : listeners) {
					addLoginListener((LoginPanel) panel, l);
				}
			}
		}
		// The cast is checked, so a map entry of the wrong class would raise ClassCastException
		// here.
		return panelClass.cast(panel);
	}

	public Composite getCurrentPanel() {
		// Null until something has been shown.
		return (Composite) stack.topControl;
	}

	/**
	 * Opens the window: on the backup panel when the user is logged in, else on the login panel (unless another
	 * panel was shown).
	 */
	public void open() {
		// A panel already chosen before open(), for example by a model update or by the
		// controller, is kept as it is.
		if (stack.topControl == null) {
			if (AppModel.getInstance().getLicenseModel().isLoggedIn()) {
				showTask(getBackupPanel(), null);
			} else {
				showPanel(LoginPanel.class, null);
			}
		}
		shell.open();
		open = true;
	}

	public boolean isOpen() {
		// Once the shell is disposed this returns false even though open stays true.
		return open && !shell.isDisposed();
	}

	/**
	 * Once the user is logged in, the login panel gives way to the backup panel; no longer logged in (deauthorized),
	 * the task panels give way to the login panel.
	 */
	public void handleModelUpdate(final LicenseModel model) {
		// The disposal check comes first, because getDisplay() on a disposed SWT widget throws.
		if (shell.isDisposed()) {
			return;
		}
		if (shell.getDisplay().getThread() != Thread.currentThread()) {
			// Updates from other threads are re-run on the UI thread. The rerun passes through the
			// disposal check again, because the window may have closed while the update waited in
			// the queue.
			shell.getDisplay().asyncExec(() -> handleModelUpdate(model));
			return;
		}
		if (model.isLoggedIn() && getCurrentPanel() instanceof LoginPanel) {
			log.log(Level.FINE, "Logged in, showing the backup panel");
			// The switch goes through showTask, so it cannot be refused (the current panel is the
			// login panel, not a task panel).
			showTask(getBackupPanel(), null);
		} else if (!model.isLoggedIn() && getCurrentPanel() instanceof TaskPanel) {
			log.log(Level.FINE, "No longer logged in, showing the login panel");
			// Logout uses showPanel, which calls show() directly, so a task panel with unsaved
			// changes is left without its hide() check. When already logged in on a task panel, or
			// logged out on the login panel, nothing changes.
			showPanel(LoginPanel.class, null);
		}
	}

	/**
	 * The window's own event types, delivered through setListener, plus the command event; none of
	 * them carries data beyond its source except AppCommandEvent.
	 */
	public static interface Event {

		public static class AppShowEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			public AppShowEvent(Object source) {
				super(source);
			}
		}

		public static class AppCloseEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			public AppCloseEvent(Object source) {
				super(source);
			}
		}

		public static class AppActivatedEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			public AppActivatedEvent(Object source) {
				super(source);
			}
		}

		public static class AppDeactivatedEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			public AppDeactivatedEvent(Object source) {
				super(source);
			}
		}

		/** A typed command list for the desktop and the service. */
		public static class AppCommandEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			private final String command;

			public AppCommandEvent(Object source, String command) {
				super(source);
				this.command = command;
			}

			public String getCommand() {
				return command;
			}
		}

		/**
		 * Declares one overload per event type, so an implementer handles each type in its own
		 * method.
		 */
		public static interface Listener {
			void handleEvent(AppShowEvent event);

			void handleEvent(AppCloseEvent event);

			void handleEvent(AppCommandEvent event);

			void handleEvent(AppActivatedEvent event);

			void handleEvent(AppDeactivatedEvent event);
		}
	}
}
