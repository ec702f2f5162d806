/*
 * Hosts the settings tabs in a TabFolder keyed by the Tabs enum and runs one save for all of them.
 * A ModifyEvent enables saving once any tab is modified. A SubmitEvent validates every tab, lets
 * each modified tab write into one shared SettingsSubmitEvent, and sends that event. The
 * controller then calls incrementResponses for each request it sends and showErrors for each
 * answer. When the count is back at zero, the panel either reverts every tab or shows the gathered
 * errors.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.io.Serializer;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The settings panel: a tab per part of the settings ({@link Tabs}) and one save row. Saving checks every tab,
 * gathers their changes into one {@link Event.SettingsSubmitEvent} and waits for the answer to each request the
 * controller sends for it ({@link #incrementResponses()}, {@link #showErrors(Collection, String)}).
 */
public class SettingsPanel extends TaskPanel implements FormEvent.Listener {

	public static enum Tabs {
		ACCOUNT, BACKUP, NETWORK
	}

	private final CPGridFormBuilder form;
	private final TabFolder tabFolder;
	/**
	 * items and tabs share the Tabs key and addTab fills both. The EnumMaps iterate in enum order
	 * (ACCOUNT, BACKUP, NETWORK), which is the order in which tabs are validated, saved and
	 * reverted.
	 */
	private final Map<Tabs, TabItem> items = new EnumMap<Tabs, TabItem>(Tabs.class);
	private final Map<Tabs, ISettingsTab> tabs = new EnumMap<Tabs, ISettingsTab>(Tabs.class);
	private final SubmitForm submitForm;
	/**
	 * Collects the errors of the answers to the current save until the last answer arrives.
	 */
	private final List<CPErrors.Error> responseErrors = new ArrayList<CPErrors.Error>();
	/**
	 * Counts the answers still awaited: incrementResponses raises it and showErrors lowers it,
	 * never below zero.
	 */
	private int responses;

	public SettingsPanel(Composite parent) {
		super(parent, "button_task_settings", false);
		form = new CPGridFormBuilder(this);
		tabFolder = new TabFolder(this, SWT.NONE);
		form.layout(tabFolder).fill(true, true);
		submitForm = new SubmitForm(this, "button.save", SubmitForm.CancelMode.CANCEL);
		form.layout(submitForm).fill(true, false);
		submitForm.addListeners(this);
		submitForm.setEnabled(false);

		AppModel app = AppModel.getInstance();
		// Each tab is made as a child of tabFolder with this panel passed in, then registered
		// under its id so that revert, validate and save reach it.
		SettingsAccountTab account = new SettingsAccountTab(tabFolder, this, app.getUsers().getMyUser(),
			app.getLicenseModel(), app.getConfigModel(), app.getSocial(), app.isProClient());
		addTab(Tabs.ACCOUNT, account, getString("Settings.Account"));
		account.revert();
		SettingsBackupTab backup = new SettingsBackupTab(tabFolder, this, app);
		addTab(Tabs.BACKUP, backup, getString("Settings.Backup"));
		SettingsNetworkTab network = new SettingsNetworkTab(tabFolder, this, app);
		addTab(Tabs.NETWORK, network, getString("Settings.Network"));
	}

	/**
	 * The composite the tabs are made in.
	 */
	public TabFolder getTabFolder() {
		return tabFolder;
	}

	/**
	 * Shows the tab (a control made in {@link #getTabFolder()}) under its title.
	 */
	public void addTab(Tabs id, ISettingsTab tab, String title) {
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(title);
		// The cast needs every ISettingsTab to be a Control, and SWT rejects a control whose
		// parent is not tabFolder with IllegalArgumentException.
		item.setControl((Control) tab);
		items.put(id, item);
		tabs.put(id, tab);
	}

	public ISettingsTab getTab(Tabs id) {
		return tabs.get(id);
	}

	public void setTabText(Tabs id, String title) {
		TabItem item = items.get(id);
		if (item != null) {
			item.setText(title);
		}
	}

	public void selectTab(Tabs id) {
		TabItem item = items.get(id);
		if (item != null) {
			tabFolder.setSelection(item);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;
	}

	@Override
	public void addListener(IListener l, Class<?>... eventClasses) {
		// A listener added with no event classes is registered for SettingsSubmitEvent, the event
		// a save sends.
		super.addListener(l, eventClasses.length > 0 ? eventClasses : new Class<?>[] { Event.SettingsSubmitEvent.class });
	}

	/**
	 * Shows the models' values in every tab again.
	 */
	public void revert() {
		for (ISettingsTab tab : tabs.values()) {
			tab.revert();
		}
		// reset clears any message on the submit row. Saving is then disabled because the tabs
		// match the models again.
		submitForm.reset();
		submitForm.setEnabled(false);
	}

	private boolean isModified() {
		for (ISettingsTab tab : tabs.values()) {
			if (tab.isModified()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A request of the last save went out; its answer comes to {@link #showErrors(Collection, String)}.
	 */
	public synchronized void incrementResponses() {
		responses++;
	}

	/**
	 * The answer to one request of the last save. When every answer came: without errors the tabs show the (new)
	 * models, else the errors show.
	 * 
	 * @param licenseKeyComputerName
	 *            the computer the license key is in use on (an account answer), or null
	 */
	public void showErrors(Collection<CPErrors.Error> errors, String licenseKeyComputerName) {
		if (errors != null) {
			responseErrors.addAll(errors);
		}
		// Worked case: a save that sent two requests sets responses to 2. An answer with one error
		// adds that error and leaves 1, so the method returns. The next answer, without errors,
		// brings the count to 0, and the single gathered error is shown and then cleared. An
		// answer arriving with the count already at 0 is acted on at once.
		if (responses > 0) {
			responses--;
		}
		if (responses > 0) {
			return;
		}
		if (responseErrors.isEmpty()) {
			// With no errors, every tab shows its model again and saving is disabled until the
			// next change.
			revert();
		} else {
			// The errors are passed as a copy, so clearing responseErrors on the next line does
			// not empty the list the submit row was given.
			submitForm.showErrors(new ArrayList<CPErrors.Error>(responseErrors));
			responseErrors.clear();
		}
	}

	public void handleEvent(FormEvent.SubmitEvent event) {
		// Uses a Set, so an error that several tabs raise is shown only once.
		Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
		for (ISettingsTab tab : tabs.values()) {
			tab.validate(errors);
		}
		// Any validation error stops the save before a tab writes into the event, so nothing is
		// sent.
		if (!errors.isEmpty()) {
			submitForm.showErrors(new ArrayList<CPErrors.Error>(errors));
			return;
		}
		Event.SettingsSubmitEvent submit = new Event.SettingsSubmitEvent(this);
		for (ISettingsTab tab : tabs.values()) {
			// Unchanged tabs write nothing, which leaves their parts of the event null or false.
			if (tab.isModified()) {
				tab.save(submit);
			}
		}
		// Drops errors left from an earlier save so that the answers to this one are judged on
		// their own.
		responseErrors.clear();
		sendEvent(submit);
	}

	public void handleEvent(FormEvent.ModifyEvent event) {
		submitForm.setEnabled(isModified());
		boolean lost = false;
		for (ISettingsTab tab : tabs.values()) {
			// The |= operator asks every tab, not just the tabs up to the first true.
			lost |= tab.isBackupDataLost();
		}
		if (lost) {
			// The warning appears alongside the enabled state set above. When no tab loses data,
			// reset clears an earlier warning.
			submitForm.showWarning("warning.dataLost");
		} else {
			submitForm.reset();
		}
	}

	public void handleEvent(FormEvent.CancelEvent event) {
		revert();
	}

	@Override
	public void onShow(IEvent event) {
		super.onShow(event);
	}

	public static interface Event {

		public static class ShowPanelEvent extends TaskEvent {
			private static final long serialVersionUID = 1L;

			public ShowPanelEvent(Object source) {
				super(source);
			}
		}

		/**
		 * The changes of a save: each part is null (false) when unchanged. The config and the user are copies of the
		 * models' that the tabs change (made on first use).
		 */
		public static class SettingsSubmitEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			private ServiceConfig config;
			private User user;
			private String licenseKey;
			private boolean licenseConfirmed;
			private String currentPasswordHash;
			private String newPassword;
			private boolean dataPasswordSet;
			private String dataPassword;
			private boolean privateDataPassword;
			private Computer computer;

			public SettingsSubmitEvent(Object source) {
				super(source);
			}

			/** A copy of the current config, the one the tabs change. */
			public ServiceConfig createConfig() {
				// The copy is made on the first call only, so every tab that changes the config
				// works on one shared copy. Until then getConfig returns null, which marks the
				// config as unchanged. A failed copy is rethrown as an unchecked exception.
				if (config == null) {
					try {
						config = (ServiceConfig) Serializer.copy(AppModel.getInstance().getConfigModel().getConfig());
					} catch (Exception e) {
						throw new IllegalStateException("Unable to copy the config", e);
					}
				}
				return config;
			}

			/** A copy of this desktop's user, the one the tabs change. */
			public User createUser() {
				// The user is cloned on the first call and later calls return the same clone;
				// getUser stays null if no tab asked for it.
				if (user == null) {
					user = (User) AppModel.getInstance().getUsers().getMyUser().getUserObject().clone();
				}
				return user;
			}

			public ServiceConfig getConfig() {
				return config;
			}

			public User getUser() {
				return user;
			}

			public void setLicense(String licenseKey) {
				this.licenseKey = licenseKey;
			}

			public String getLicenseKey() {
				return licenseKey;
			}

			public void setLicenseConfirmed(boolean licenseConfirmed) {
				this.licenseConfirmed = licenseConfirmed;
			}

			public boolean isLicenseConfirmed() {
				return licenseConfirmed;
			}

			public void setPassword(String currentPasswordHash, String newPassword) {
				this.currentPasswordHash = currentPasswordHash;
				this.newPassword = newPassword;
			}

			public String getCurrentPasswordHash() {
				return currentPasswordHash;
			}

			public String getNewPassword() {
				return newPassword;
			}

			public void setDataPassword(String dataPassword, boolean privateDataPassword) {
				// The flag separates a data password that was set from none at all: after
				// setDataPassword(null, false), hasDataPassword is true while getDataPassword is
				// null.
				this.dataPasswordSet = true;
				this.dataPassword = dataPassword;
				this.privateDataPassword = privateDataPassword;
			}

			public boolean hasDataPassword() {
				return dataPasswordSet;
			}

			public String getDataPassword() {
				return dataPassword;
			}

			public boolean isPrivateDataPassword() {
				return privateDataPassword;
			}

			public void setComputer(Computer computer) {
				this.computer = computer;
			}

			public Computer getComputer() {
				return computer;
			}
		}

		public static interface Listener {
			void handleEvent(SettingsSubmitEvent event);

			void handleEvent(ShowPanelEvent event);
		}
	}
}
