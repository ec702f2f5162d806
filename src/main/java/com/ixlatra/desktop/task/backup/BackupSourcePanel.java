/*
 * Shows one backup source computer in an SWT form and lets the user edit its name, its allocated
 * backup space (only for computers it owns) and its manifest location. The panel observes the
 * ComputerModel, UserModel and BackupStatsModel and rewrites the read-only widgets whenever they
 * change. Form edits are compared against the stored ComputerConfig to enable Save and to warn
 * when space would shrink. Save sends a SaveBackupSourceEvent that carries only the parts that
 * changed. Manifest copy jobs are polled through scheduled events, and the replies update the
 * Location component.
 */
package com.ixlatra.desktop.task.backup;

import static com.renrilin.utils.LangUtils.hasValue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.friends.FriendPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.renrilin.event.IListener;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

/**
 * Lifetime is tied to model observers: the constructor registers them and the dispose listener
 * removes them, so a panel that is never disposed stays referenced by its models.
 */
public class BackupSourcePanel extends AppComposite implements FormEvent.Listener,
		Location.Event.Listener, IModelObserver {

	/**
	 * Buttons radio supported
	 */
	private static enum SpaceOfferedButton {
		AUTOMATIC, OTHER;
	}

	/**
	 * Records the 'Compact' command and failed parsing of the offered-space text.
	 */
	private static final Logger log = Logger.getLogger(BackupSourcePanel.class
			.getName());
	private final CPMigFormBuilder parentForm;
	private final MigFormBuilder form;

	private final ComputerModel source;
	private final UserModel user;
	private final SocialNetworkModel social;
	private final BackupStatsModel backupStats;
	private final ConfigModel config;
	private final boolean proClient;

	/**
	 * Set only by ConfirmChangeLocationEvent, cleared by revertLocation, and copied into the save
	 * event when the location changed.
	 */
	private boolean confirmChangeLocation = false;
	// bindings
	private final Text name;
	/**
	 * True when the source is not an available target; the name field is then created read-only.
	 */
	private final boolean nameReadOnly;

	/**
	 * Maps the two radio buttons to enum values so code can read and set the selection without
	 * touching widgets.
	 */
	private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();
	private final Text spaceOfferedText;

	private final Location location;

	// Components
	private final Label headerTitleLabel;
	private final Text guid;
	private final Link userLink;
	private final Text externalAddress;
	private final Text internalAddress;
	private final ConnectionStatus connectionStatus;
	private final Label backupStatus;
	private final SpaceUsed spaceUsed;
	/**
	 * This field and the four below it are null for computers not owned by this user, so every use
	 * must null-check or sit behind such a check.
	 */
	private final Label allowedSpaceAutomaticLabel;
	private final Label allowedSpaceSizeLabel;
	private final Button automaticButton;
	private final Button otherButton;
	private final Label locationLabel;
	private final SubmitForm submitForm;

	/**
	 * The steps run in a fixed order: models are observed first, widgets are built, then revert
	 * and the handleModelUpdate calls fill them in, and only then are polling events scheduled.
	 */
	public BackupSourcePanel(AppComposite parent, ComputerModel lSource,
			AppModel appModel) {
		// The panel id is the parent id plus the simple class name, for example
		// "parent.BackupSourcePanel".
		super(parent, parent.getId() + "."
				+ BackupSourcePanel.class.getSimpleName(), SWT.NONE);
		final BackupSourcePanel self = this;
		this.source = lSource;
		this.source.addObserver(this);
		this.social = appModel.getSocial();
		// The user may be null if the source's user id is not in the social user list; userLink is
		// only created when a user exists.
		this.user = social.getUsers().getUser(source.getUserId());
		if (this.user != null) {
			this.user.addObserver(this);
		}
		this.backupStats = appModel.getBackupStats().getSourceBackupStats(
				this.source.getGuid());
		this.backupStats.addObserver(this);
		this.config = appModel.getConfigModel();
		this.proClient = appModel.isProClient();

		parentForm = new CPMigFormBuilder(this);

		headerTitleLabel = parentForm.createLabel();
		headerTitleLabel.setFont(CPFont.TASK_TAB);
		headerTitleLabel
				.setForeground(proClient ? CPColor.LOGIN_TITLE_BLUE
						: CPColor.LOGIN_TITLE_GREEN);

		form = parentForm.createForm();
		form.addListeners(this);

		form.createLabel("nameLabel");
		nameReadOnly = !lSource.isAvailableTarget();
		if (nameReadOnly) {
			name = form.createTextInputReadOnly();
		} else {
			name = form.createTextInput();
		}

		form.createLabel("guidLabel");
		guid = form.createTextInputReadOnly();
		guid.setText("" + source.getGuid());

		// The owning user is shown only when it is someone else; for your own computer userLink
		// stays null.
		if (user != null && !user.isSelf()) {
			form.createLabel("userEmailLabel");
			userLink = form.createLink();
			// Pro clients get the name as plain text with no click handler.
			if (!proClient) { // no contact details if pro client
				userLink.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// contact source
						self.sendEvent(new FriendPanel.Event.ShowPanelEvent(
								self, self.source.getUserId()));
					}
				});
			}
		} else {
			userLink = null;
		}

		form.createLabel("ipaddress.internalLabel");
		internalAddress = form.createTextInputReadOnly();

		form.createLabel("ipaddress.externalLabel");
		externalAddress = form.createTextInputReadOnly();

		form.createLabel("connection.status");
		connectionStatus = new ConnectionStatus(form.getComposite(),
				this.source);

		form.createLabel("lastBackupLabel");
		backupStatus = form.createLabel();

		form.createLabel("spaceUsedLabel");
		spaceUsed = new SpaceUsed(form.getComposite(), this.source, false);

		// The allocated-space controls appear only for owned computers.
		if (source.isOwn()) {
			// Only add this option for computers we own.
			form.createLabel("allowedSpace");
			automaticButton = form.createRadioButton();
			spaceOfferedButtonGroup.add(automaticButton,
					SpaceOfferedButton.AUTOMATIC);
			allowedSpaceAutomaticLabel = form.createLabel("allowedSpaceAutomatic");
			otherButton = form.createRadioButton();
			spaceOfferedButtonGroup.add(otherButton,
					SpaceOfferedButton.OTHER);
			// This listener reads spaceOfferedText when an event fires, which is after the field
			// is assigned below, so the late assignment is safe at runtime.
			spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					spaceOfferedText
							.setEnabled((spaceOfferedButtonGroup.getSelection()) == SpaceOfferedButton.OTHER);
					// Choosing OTHER selects the existing number and gives the field focus, so the
					// user can type over it at once.
					if ((spaceOfferedButtonGroup.getSelection()) == SpaceOfferedButton.OTHER) {
						spaceOfferedText.selectAll();
						spaceOfferedText.setFocus();
					}
				}
			});

			spaceOfferedText = form.createTextInput();
			// Limits input to whole numbers from 1 to Integer.MAX_VALUE gigabytes; getOfferedBytes
			// relies on this so the byte product fits in a long.
			new TextFilter(spaceOfferedText).setMinNum(1).setMaxNum(
					Integer.MAX_VALUE);
			allowedSpaceSizeLabel = form.createLabel("allowedSpaceSize");
		} else {
			// We don't allow changing backup space allocations for non-owned
			// computers.

			automaticButton = null;
			spaceOfferedText = null;
			otherButton = null;
			allowedSpaceSizeLabel = null;
			allowedSpaceAutomaticLabel = null;
		}

		locationLabel = parentForm.createLabel("locationLabel");
		location = new Location(parentForm.getComposite());
		location.addListeners(getListener());
		location.addFormListeners(this);

		submitForm = parentForm.createSubmitRow("button.save",
				SubmitForm.CancelMode.CANCEL);
		// Starts disabled; revert() below calls handleFormChanged, which enables it only if the
		// form differs from the model.
		submitForm.setEnabled(false);
		submitForm.addListeners(this);

		long pollerPeriod;

		addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				self.source.removeObserver(self);
				if (self.user != null) {
					self.user.removeObserver(self);
				}
				self.backupStats.removeObserver(self);
				self.config.removeObserver(self);
			}
		});

		revert();

		// Passing a null user is harmless here, because userLink is also null in that case and the
		// handler does nothing.
		handleModelUpdate(user);
		handleModelUpdate(source);
		handleModelUpdate(backupStats);

		pollerPeriod = appModel.getDesktopProperties().getPollerPeriod(
				Location.Event.RequestCopyJobEvent.class.getName());
		// Fires UIRequestCopyJobEvent at the configured poller period; each tick asks only about a
		// copy job that is still running.
		scheduleEvent(FriendPanel.Event.UIRequestCopyJobEvent.class, pollerPeriod);
		// A 60000 ms refresh reaches handleEvent(UIRefreshEvent), which recomputes the elapsed
		// "ago" text so it does not go stale.
		scheduleRefresh(60000);

		// check if new location job already running and show it
		sendEvent(new Location.Event.RequestCopyJobEvent(this, 0));
	}

	/**
	 * Sends the maintenance command for this source's guid directly to the service, without an
	 * event.
	 */
	protected void clickCompactButton() {
		if (source == null) {
			return;
		}
		log.info("User clicked 'Compact' for guid=" + source.getGuid());
		Services.getInstance().sendCommand(
				"backup.maint false " + source.getGuid());
	}

	@Override
	public void setVisible(boolean visible) {
		// Layout is redone on each show, so that controls added or resized while hidden are placed
		// correctly.
		super.setVisible(visible);
		if (visible) {
			layoutControls();
		}
	}

	public void layoutControls() {
		// Macintosh uses no right gap between the radio buttons and their labels; other systems
		// use the text spacing.
		final String rightGap = SystemProperties.isOs(Os.Macintosh) ? "0"
				: CPMigLayout.SPACING_TEXT;

		parentForm.layout().set(
				CPMigLayout.createFreeForm().wrap("1").compact()).fill(true,
				true);

		parentForm.layout(headerTitleLabel).clear()
				.gap(null, null, null, CPMigLayout.SPACING_DOUBLE_WIDE);

		parentForm.layout(form).clear().size("200:pref", null);
		form.layout().set(
				CPMigLayout.createForm().compact().spacing(
						CPMigLayout.SPACING_BUTTONS)).fill(true, false);
		form.layout(name).clear().size("200", null);

		if (userLink != null) {
			form.layout(userLink).clear().indentTextInputReadOnly();
		}

		form.layout(connectionStatus).set("w 390!");
		form.layout(backupStatus).clear().indentTextInputReadOnly();

		form.layout(spaceUsed).set("w 390!");

		if (automaticButton != null) {
			// split(5) puts five controls in one form cell: the automatic button, its label, the
			// other button, the size text and the size label.
			form.layout(automaticButton).clear().split(5).gap(null, rightGap,
					null, null);

			form.layout(allowedSpaceAutomaticLabel).clear().size("pref!", null)
					.gap("0", "0", null, null);

			form.layout(otherButton).clear().gap(
					CPMigLayout.SPACING_DOUBLE_WIDE, rightGap, null, null);

			form.layout(spaceOfferedText).clear().size("45!", null).gap("0",
					rightGap, null, null);

			form.layout(allowedSpaceSizeLabel).clear().size("pref!", null);
		}

		parentForm.layout(locationLabel).clear().span(2).indent(0, 15);
		parentForm.layout(location).set("w 200:pref").span(2).indent(15, 0)
				.growx().growy();
		parentForm.layout(submitForm).clear().growx();

		// Lays out from the inside out (location, this panel, then the parent), so changed
		// preferred sizes reach the enclosing container.
		location.layout(true, true);
		layout(true, true);
		getParent().layout(true, true);
	}

	/**
	 * Chooses one of three texts: in progress while a backup runs, "ago" when a finished backup
	 * has a positive timestamp, and pending otherwise (including empty stats).
	 */
	private void refreshBackupStatus() {
		String backupStatusText = form.getString("status.lastBackup.pending");
		if (backupStats.isBackingUp()) {
			backupStatusText = form.getString("status.lastBackup.inprogress");
		} else if (source.isSource() && !backupStats.isEmpty()
				&& backupStats.getLastBackupTimestamp() > 0) {
			// NOTE: This logic does not attempt to discern if the last backup
			// was FullManifestScan or IncrementalManifestScan
			long lastBackupTimeDiff = Time.getNowInMillis()
					- backupStats.getLastBackupTimestamp();
			// Example: a last backup 90 minutes ago gives a difference of 5,400,000 ms, which is
			// turned into a readable duration.
			String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
			backupStatusText = form.getString("ago", new Object[] { duration });
		}
		SWTUtil.setText(backupStatus, backupStatusText);
	}

	/**
	 * Gives the user an opportunity to save any changes on the Panel before it
	 * is closed. Returns false if a save warning was shown instead.
	 */
	public boolean close() {
		// The first close with unsaved edits shows the save warning and returns false. A second
		// call finds a warning already shown and returns true. Any warning counts, including the
		// data-loss one.
		if (isModified() && !submitForm.isWarning()) {
			submitForm.showWarning("save.warning");
			return false;
		}
		return true;
	}

	/**
	 * Any one of name, location or offered bytes differing from the model makes the form dirty.
	 */
	private boolean isModified() {
		boolean nameChanged = isModifiedName();
		boolean manifestPathChanged = isModifiedLocation();
		boolean offeredBytesChanged = isModifiedOfferedBytes();

		return manifestPathChanged || offeredBytesChanged | nameChanged;
	}

	private boolean isModifiedName() {
		// Compares against getDisplayName(), the same value revert() writes into the field.
		boolean nameChanged = !source.getDisplayName().equals(name.getText());
		return nameChanged;
	}

	private boolean isModifiedOfferedBytes() {
		ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs
				.get(source.getGuid());
		// An unset capacity becomes -1, matching what getOfferedBytes returns for AUTOMATIC. So
		// "automatic" and "unset" compare equal.
		long allocatedCapacity = conf.allocatedCapacity.getValue() != null ? conf.allocatedCapacity
				.getValue()
				: -1;
		// Example: a stored value of 2147483648 and the text "2" with OTHER selected give 2 ×
		// 1073741824 = 2147483648, so nothing has changed.
		boolean offeredBytesChanged = allocatedCapacity != getOfferedBytes();
		return offeredBytesChanged;
	}

	private boolean isModifiedLocation() {
		boolean manifestPathChanged = false;
		// While a copy job is attached the location counts as unchanged;
		// ConfirmChangeLocationEvent clears the job before saving for this reason.
		if (!location.isJob()) {
			String formManifestPath = location.getFile();
			String modelMandifestPath = config.getManifestPath(source);
			// An empty form path also counts as a change.
			manifestPathChanged = !hasValue(formManifestPath) || !modelMandifestPath.equals(formManifestPath);
		}
		return manifestPathChanged;
	}

	/**
	 * determine if we will lose any of the backup data by shrinking the size of
	 * the offered space
	 */
	public boolean isBackupDataLost() {
		ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs
				.get(source.getGuid());
		// an unset capacity counts as unlimited, like -1
		Long allocatedValue = conf.allocatedCapacity.getValue();
		// Both null and -1 become Long.MAX_VALUE, so a limit set to a number always ranks below
		// "unlimited".
		long allocatedCapacity = allocatedValue == null || allocatedValue == -1 ? Long.MAX_VALUE
				: allocatedValue;
		long changedCapacity = getOfferedBytes() == -1 ? Long.MAX_VALUE
				: getOfferedBytes();
		// Example: 10 GiB stored and 5 typed gives true. 10 GiB stored with AUTOMATIC selected
		// gives MAX_VALUE, so false.
		boolean offeredBytesShrink = allocatedCapacity > changedCapacity;
		return offeredBytesShrink;
	}

	/**
	 * Runs after every form modification and on revert. The data-loss warning takes priority;
	 * otherwise the submit row is reset.
	 */
	private void handleFormChanged() {
		submitForm.setEnabled(isModified());
		if (isBackupDataLost()) {
			submitForm.showWarning("warning.dataLost");
		} else {
			submitForm.reset();
		}
	}

	public void save() {
		// Saving an unchanged form just closes the panel.
		if (!isModified()) {
			sendEvent(new Event.CloseBackupSourceEvent(this));
			return;
		}

		Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();

		if (!hasValue(name.getText())) {
			// A blank name is the only check done on the client; any error stops the save before
			// an event is built.
			errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME, new String[0]));
		}

		if (errors.size() > 0) {
			showErrors(errors);
			return;
		}

		Event.SaveBackupSourceEvent event = new Event.SaveBackupSourceEvent(
				this, source.getGuid());

		boolean nameChanged = isModifiedName();
		if (nameChanged) {
			// Works on a clone, so the model's Computer keeps its name until the listener applies
			// the change.
			Computer computer = (Computer) source.getComputerObject().clone();
			event.setComputer(computer);
			computer.setName(name.getText());
		}

		boolean allocatedChanged = isModifiedOfferedBytes();
		if (allocatedChanged) {
			// The config is cloned for the same reason before the new capacity is set on it.
			ComputerConfig computerConfig = config.getConfig().socialNetwork.computerConfigs
					.get(source.getGuid()).clone();
			event.setConfig(computerConfig);
			event.getConfig().allocatedCapacity.setValue(getOfferedBytes());
		}

		boolean locationChanged = isModifiedLocation();
		if (locationChanged) {
			String path = location.getFile();
			event.setManifestPath(path);
			// The confirmation flag goes out only with a changed path; the event's default is
			// false.
			event.setConfirmChangeLocation(confirmChangeLocation);
		}

		// Puts the submit row in its loading state; the outcome is reported back through
		// showErrors.
		submitForm.setLoading();
		sendEvent(event);
	}

	public void showErrors(Collection<CPErrors.Error> errors) {
		// With no errors and no copy-job error the save is treated as done and the panel closes.
		// Otherwise revert() below discards the user's edits before the errors are shown.
		if (errors.isEmpty() && !location.isJobError()) {
			sendEvent(new Event.CloseBackupSourceEvent(this));
			return;
		}

		revert();
		submitForm.showErrors(errors);
	}

	public void revert() {
		String sourceName = source.getDisplayName();

		String title = getString("title", new Object[] { sourceName });
		SWTUtil.setText(headerTitleLabel, title);
		SWTUtil.setText(name, sourceName);
		if (spaceOfferedText != null) {
			ComputerConfig conf = config.getConfig().socialNetwork.computerConfigs
					.get(source.getGuid());
			long allocatedCapacity = (conf.allocatedCapacity.getValue() != null) ? conf.allocatedCapacity
					.getValue()
					: -1;
			// Integer division turns bytes into whole gigabytes, so -1 (unset) becomes 0 and
			// selects AUTOMATIC. For example, 5368709120 becomes 5 and selects OTHER with "5".
			long allowedGigaBytes = allocatedCapacity
					/ 1073741824L;
			if (allowedGigaBytes > 0) {
				spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
				SWTUtil.setText(spaceOfferedText, "" + allowedGigaBytes);
			} else {
				spaceOfferedButtonGroup
						.setSelection(SpaceOfferedButton.AUTOMATIC);
				SWTUtil.setText(spaceOfferedText, "");
			}
			// The text field is editable only when OTHER is selected, the same rule the radio
			// listener applies.
			spaceOfferedText.setEnabled(allowedGigaBytes > 0);
		}

		revertLocation();

		handleFormChanged();
	}

	private void revertLocation() {
		String manifestPath = config.getManifestPath(source);
		// Any pending confirmation is dropped whenever the path is reset from the model.
		confirmChangeLocation = false;
		if (hasValue(manifestPath)) {
			location.setFile(manifestPath);
		} else {
			location.setFile(null);
		}
	}

	/**
	 * Returns -1 for "automatic": on non-owned computers, when AUTOMATIC is selected, when the
	 * text is empty, or when it does not parse. Otherwise it returns gigabytes × 1073741824. The
	 * TextFilter caps the input at Integer.MAX_VALUE, so the product stays below 2^61.
	 */
	private long getOfferedBytes() {
		long offeredBytes = -1;

		if (spaceOfferedText == null) {
			return offeredBytes;
		}

		if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
			return offeredBytes;
		}

		String offerGigaBytesValue = spaceOfferedText.getText();
		if (LangUtils.hasValue(offerGigaBytesValue)) {
			try {
				offeredBytes = Long.parseLong(offerGigaBytesValue)
						* 1073741824L;
			} catch (NumberFormatException e) {
				log.log(Level.WARNING, e.getMessage(), e);
			}
		}

		return offeredBytes;
	}

	// ////////////////////////
	//
	// Event Handler interfaces
	//
	// ////////////////////////

	@Override
	public void handleEvent(UIRefreshEvent event) {
		refreshBackupStatus();
	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		save();
	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
		handleFormChanged();

	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {
		sendEvent(new Event.CloseBackupSourceEvent(this));
	}

	/**
	 * The poll asks for a job only while the Location shows a running job with a real id. The
	 * initial check uses id 0 instead.
	 */
	public void handleEvent(FriendPanel.Event.UIRequestCopyJobEvent event) {
		final CopyJob job = location.getJob();
		if (job != null && job.isRunning()) {
			sendEvent(new Location.Event.RequestCopyJobEvent(this, job.getId()));
		}
	}

	@Override
	public void handleEvent(Location.Event.CancelCopyJobEvent event) {
		// A job that failed is dropped and the path restored before the cancel is forwarded; the
		// event is forwarded in every case.
		if (location.isJobError()) {
			location.setJob(null);
			revertLocation();
		}
		sendEvent(event);
	}

	@Override
	public void handleEvent(Location.Event.ConfirmChangeLocationEvent event) {
		// The job is cleared before save(), because isModifiedLocation ignores the path while a
		// job is set.
		confirmChangeLocation = true;
		location.setJob(null);
		location.setFile(event.getLocation());
		save();
	}

	@Override
	public void handleEvent(RemoteDirectoryDialog.Event.LoadPathEvent event) {
		sendEvent(event);
	}

	/**
	 * Accepted to satisfy the listener interface; no folder is created here.
	 */
	@Override
	public void handleEvent(RemoteDirectoryDialog.Event.CreateFolderEvent event) {
		// We don't currently allow for creating new folders from our BackupSourcePanel.
	}

	public void handleEvent(CopyJobResponseMessage msg) {
		// message from cpc
		if (msg.getJob() instanceof SourceManifestCopyJob) {
			SourceManifestCopyJob job = (SourceManifestCopyJob) msg.getJob();
			// Replies for other sources are ignored, since several panels may receive the same
			// message.
			if (job.getSourceGuid() == source.getGuid()) {
				// A canceled job restores the stored path, but the job is still attached so the
				// Location can show its final state.
				if (job.isCanceled()) {
					revertLocation();
				}
				location.setJob(job);
			}
		}
	}

	// ////////////////////////
	//
	// Event Source Interfaces
	//
	// ////////////////////////
	public static interface Event {
		/**
		 * Whoever listens to this panel must handle both the events the panel emits and the
		 * copy-job requests it forwards.
		 */
		public static interface Listener {
			// To Send
			public void handleEvent(Event.SaveBackupSourceEvent event);

			public void handleEvent(Event.CloseBackupSourceEvent event);

			public void handleEvent(Location.Event.CancelCopyJobEvent event);

			public void handleEvent(
					RemoteDirectoryDialog.Event.LoadPathEvent event);

			// To Receive
			public void handleEvent(Location.Event.RequestCopyJobEvent event);

			public void handleEvent(FriendPanel.Event.ShowPanelEvent event);
		}

		public static class CloseBackupSourceEvent extends
				com.renrilin.event.Event {
			private static final long serialVersionUID = -6165386120408929380L;

			public CloseBackupSourceEvent(Object source) {
				super(source);
			}
		}

		/**
		 * Fields for unchanged parts stay null, so a listener applies only the non-null computer,
		 * config and manifest path. The guid is always set.
		 */
		public static class SaveBackupSourceEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 154568898708917472L;
			private final long guid;
			private Computer computer;
			private ComputerConfig config;
			private String manifestPath;
			private boolean confirmChangeLocation = false;

			/**
			 * Private, so only the panel's save() builds these events.
			 */
			private SaveBackupSourceEvent(Object source, long lGuid) {
				super(source);
				guid = lGuid;
			}

			public void setComputer(Computer lComputer) {
				computer = lComputer;
			}

			public void setConfig(ComputerConfig lConfig) {
				config = lConfig;
			}

			public Computer getSourceComputer() {
				return computer;
			}

			public ComputerConfig getConfig() {
				return config;
			}

			public long getGuid() {
				return guid;
			}

			public String getManifestPath() {
				return manifestPath;
			}

			public void setManifestPath(String manifestPath) {
				this.manifestPath = manifestPath;
			}

			public void setConfirmChangeLocation(boolean confirmChangeLocation) {
				this.confirmChangeLocation = confirmChangeLocation;
			}

			public boolean isConfirmChangeLocation() {
				return confirmChangeLocation;
			}
		}
	}

	@Override
	public void addListener(IListener l) {
		// Registers the listener for every event type this panel emits, in two calls.
		super.addListener(l, Event.SaveBackupSourceEvent.class,
				Event.CloseBackupSourceEvent.class, FriendPanel.Event.ShowPanelEvent.class);
		super.addListener(l, Location.Event.RequestCopyJobEvent.class,
				Location.Event.CancelCopyJobEvent.class,
				RemoteDirectoryDialog.Event.LoadPathEvent.class);
		// Each new listener triggers a request with job id 0, so an already running location job
		// is reported to the panel.
		sendEvent(new Location.Event.RequestCopyJobEvent(this, 0));
	}

	// //////////////////////
	//
	// IModelObserver Methods
	//
	// //////////////////////

	@Override
	public void handleModelUpdate(ComputerModel model) {
		// The external field falls back to the internal address when no public address is known.
		SWTUtil.setText(internalAddress, source.getFullAddress());
		if (hasValue(source.getPublicFullAddress())) {
			SWTUtil.setText(externalAddress, source.getPublicFullAddress());
		} else {
			SWTUtil.setText(externalAddress, source.getFullAddress());
		}
		layout(true, true);
	}

	@Override
	public void handleModelUpdate(BackupStatsModel model) {
		refreshBackupStatus();
		layoutControls();
	}

	@Override
	public void handleModelUpdate(UserModel model) {
		if (userLink != null) {
			// SWT Link renders text inside <a> tags as a clickable link; pro clients get the bare
			// name, matching the missing click handler.
			String text = proClient ? model.getDisplayName() : "<a>" + model.getDisplayName() + "</a>"; 
			SWTUtil.setText(userLink,
					text);
			layout(true, true);
		}
	}

}
