/*
 * Shows the user's friends in a list and lets the user edit the selected friend's nickname,
 * whether backup space is offered to that friend, a quota and a backup location, then sends the
 * edits upward as events instead of changing the models directly. A SocialNetworkModel update
 * rebuilds the `users` list and the list widget with matching indices. Choosing a friend calls
 * setFriendSelection to bind the form fields, then revert to reload them from the models. Each
 * form change runs handleFormChanged, which enables Save and may warn that backup data will be
 * lost. Save, remove and copy-job requests leave as events for a Listener registered through
 * addListener.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowFriendsAction;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.Location;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.components.RemoteDirectoryDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.messageitems.MessagePortlet;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.desktop.task.restore.GuestRestoreWindow;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.QuotaField;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.form.ModelFormFieldCheckbox;
import com.renrilin.swt.form.ModelFormFieldText;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.swt.util.TextFilter;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as an observer of the social, user and backup-stats models through the handleModelUpdate
 * overloads, and as a listener for its own form and Location events through the handleEvent
 * overloads.
 */
public class FriendPanel extends TaskPanel implements FormEvent.Listener,
		Location.Event.Listener {

	/**
	 * Written to only when selectFriend cannot find the requested user.
	 */
	private final static Logger log = Logger
	.getLogger(FriendPanel.class.getName());;

	private final SocialNetworkModel social;
	private final ConfigModel config;
	private final BackupStatsCollection allBackupStats;

	/**
	 * Kept index-aligned with the `friends` list widget, so a widget selection index is also an
	 * index into this list; getSelected relies on that.
	 */
	private final List<UserModel> users = new ArrayList<UserModel>();
	/**
	 * Id of the friend whose stats are in `backupStats`; updateStats compares it with the current
	 * selection to decide whether the stats must be rebuilt.
	 */
	private Integer selectedUserId = null;
	/**
	 * Stats of the selected friend's source computers; each entry has this panel registered as an
	 * observer until setupBackupStats detaches it.
	 */
	private final List<BackupStatsModel> backupStats = new ArrayList<BackupStatsModel>();
	
	/**
	 * Set by ConfirmChangeLocationEvent and passed along in the next FriendSubmitEvent; revert
	 * sets it back to false whenever a friend is loaded.
	 */
	private boolean confirmChangeLocation = false;

	// layout builders
	private final CPGridFormBuilder form;
	private final CPGridFormBuilder allFriendsForm;
	private final org.eclipse.swt.widgets.List friends;
	private final Link add;
	private final CPMigFormBuilder friendForm;
	private final ModelFormFieldText<UserModel> nickname;
	private final Label name;
	private final Label email;
	private final Label allowLabel;
	private final ModelFormFieldCheckbox<UserModel> allow;
	private final Button remove;
	private final StyleableGroup backupGroup;
	private final CPGridFormBuilder backupForm;
	private final Location location;
	private final QuotaField offeredSpace;
	private final Label spaceUsed;
	private final Button restore;
	private final FriendHelp help;
	private final Label fill;
	private final SubmitForm submitForm;
	private final MessagePortlet noFriendsMessage;
	
	/**
	 * True only while onShow runs, so that revert requests the copy-job status even though the
	 * panel is not yet visible.
	 */
	private boolean showing = false;

	// maps user id to guest restore window
	private final Map<Integer, GuestRestoreWindow> guestRestoreWindows = new HashMap<Integer, GuestRestoreWindow>();

	private Label listTitle;
	private MigFormBuilder allowForm;
	private Label locationLabel;
	private GridFormBuilder allowedSpaceForm;
	private Button otherButton;

	
	/**
	 * Registers with the social model before any widgets exist, builds the list, the friend form
	 * and the backup group, hides the backup group until a friend who is offered space is loaded,
	 * and starts polling the copy-job status.
	 */
	public FriendPanel(Composite parent) {
		super(parent, "button_task_friends", false);
		AppModel app = AppModel.getInstance();

		this.social = app.getSocial();
		social.addObserver(this);
		this.config = app.getConfigModel();
		this.allBackupStats = app.getBackupStats();

		form = new CPGridFormBuilder(this);
		new GridLayoutDataBuilder(this).fill(true, true);

		allFriendsForm = (CPGridFormBuilder) form.createForm(2);
		listTitle = allFriendsForm.createLabel("listTitle");
		friends = allFriendsForm.createList();
		// Binding the fields to the newly selected model must happen before revert, because revert
		// reloads the field values from whatever model is bound.
		friends.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				setFriendSelection(friends.getSelectionIndex());
				revert();
			}
		});

		friendForm = new CPMigFormBuilder(allFriendsForm.createChild());
		friendForm.addListeners(this);
		friendForm.createLabel("nickname");
		Text t = friendForm.createTextInput();
		// Shows the friend's display name, which is the value the nickname edit replaces on save.
		nickname = new ModelFormFieldText<UserModel>(t) {

			@Override
			protected String getValueFromModel(UserModel m) {
				return m.getDisplayName();
			}
		};
		friendForm.createLabel("name");
		name = friendForm.createLabel();
		friendForm.createLabel("email");
		email = friendForm.createLabel();
		allowForm = friendForm.createForm();
		allowForm.addListeners(this);
		allowLabel = allowForm.createLabel();
		Button b = allowForm.createCheckbox();
		allow = new ModelFormFieldCheckbox<UserModel>(b) {

			@Override
			protected Boolean getValueFromModel(UserModel model) {
				return model.isOffered();
			}
		};
		// Shows or hides the backup settings as soon as the box is toggled, before anything is
		// saved, so a quota and location can be set in the same edit.
		allow.getControl().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				backupForm.setVisible(allow.getValue());
			}
		});

		remove = friendForm.createButton("removeFriend");
		remove.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRemoveFriend();
			}
		});

		add = allFriendsForm.createLink("inviteFriend");
		// For an SWT Link, the event text is the href of the clicked anchor, so the invite link's
		// target comes from the localized label text.
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ActionManager.run(new LaunchBrowserAction(e.text, true));
			}
		});
		help = new FriendHelp(allFriendsForm.getComposite());
		allFriendsForm.layout(help).include(true);

		backupGroup = allFriendsForm.createStyleableGroup("backup");
		backupGroup.setTitleFont(CPFont.PORTLET_TITLE);
		backupGroup.setTitleColor(CPColor.PORTLET_TITLE);
		backupGroup.setBorderColor(CPColor.PORTLET_BORDER);
		backupGroup.setBorderWidth(1);
		
		backupForm = new CPGridFormBuilder(backupGroup);
		backupForm.addListeners(this);
		locationLabel = backupForm.createLabel("location.label");
		location = new Location(backupForm.getComposite()); 
		location.addFormListeners(this);
		location.addListeners(getListener());
		backupForm.createLabel("allowedSpace");
		allowedSpaceForm = backupForm.createForm(5);
		allowedSpaceForm.addListeners(this);
		// The quota is a choice between an automatic radio button and an "other" radio button
		// paired with a numeric field; QuotaField merges the three controls into one value.
		Button automaticButton = allowedSpaceForm.createRadioButton();
		allowedSpaceForm.createLabel("allowedSpaceAutomatic");
		otherButton = allowedSpaceForm.createRadioButton();
		Text quotaText = allowedSpaceForm.createTextInput(30);
		// Restricts the typed quota to a number from 1 to 999.
		new TextFilter(quotaText).setMinNum(1)
				.setMaxNum(999);
		allowedSpaceForm.createLabel("allowedSpaceSize");
		offeredSpace = new QuotaField(quotaText, automaticButton, otherButton);
		backupForm.createLabel("spaceUsed");
		spaceUsed = backupForm.createLabel();
		restore = backupForm.createButton("restoreButton");
		restore.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Keeps one guest restore window per friend. For example, clicking twice for user
				// 42 opens a window the first time and brings that same window to the front the
				// second time. A new window is made only if none is stored or the stored one was
				// disposed.
				GuestRestoreWindow win = guestRestoreWindows
						.get(getSelected().getUserId());
				if (win == null || win.isDisposed()) {
					win = new GuestRestoreWindow(getShell(), getSelected());
					win.open();
					guestRestoreWindows.put(getSelected().getUserId(), win);
				} else {
					Shell shell = win.getShell();
					shell.setVisible(true);
					shell.forceFocus();
					shell.forceActive();
					shell.setMinimized(false);
				}
			}
		});
		
		// The backup group starts excluded; revert and handleModelUpdate(UserModel) include it
		// whenever the allow checkbox is on.
		allFriendsForm.layout(backupForm).include(false);
		
		// Empty label that takes up the extra height in the grid, so the rows below it stay at the
		// bottom of the panel.
		fill = allFriendsForm.createLabel();
		
		submitForm = allFriendsForm.createSubmitRow("button.save");
		submitForm.addListeners(this);

		allFriendsForm.addListeners(this);

		// Shown in place of the whole friend form when the list is empty; showPanelElements
		// switches between the two.
		noFriendsMessage = new MessagePortlet(this, getString("noFriends.title"), getString("noFriends.message"));
		noFriendsMessage.create();
		noFriendsMessage.addListener(getListener());
		form.layout(noFriendsMessage).include(false);
		
		// The list is still empty here, so the panel starts with the no-friends message until the
		// social model delivers friends.
		showPanelElements();
		

		// poll the copy job status periodically
		long pollerPeriod = app.getDesktopProperties().getPollerPeriod(Location.Event.RequestCopyJobEvent.class.getName());
		// The timer fires UIRequestCopyJobEvent at the configured period, but its handler only
		// forwards a request while a job is running; the immediate request with id 0 fetches the
		// current status once at startup.
		scheduleEvent(Event.UIRequestCopyJobEvent.class, pollerPeriod);
		sendEvent(new Location.Event.RequestCopyJobEvent(this, 0L));
		
		
		layoutControls();
	}

	/**
	 * Applies all layout data. onShow calls this again each time the panel is shown.
	 */
	public void layoutControls() {
		form.layout().margin(15, 8, 15, 15).spacing(0);
		form.layout(allFriendsForm).align(-1, 128).fill(true, true);
		form.layout(noFriendsMessage).align(-1, 128).fill(true, false);

		allFriendsForm.layout().compact();
		allFriendsForm.layout(listTitle).span(2);
		allFriendsForm.layout(friends).size(120, 135);
		allFriendsForm.layout(add).align(16777216, -1);
		allFriendsForm.layout(friendForm).align(-1, 128).fill(true, false).span(1, 2);
		allFriendsForm.layout(backupForm).fill(true, false).span(2).indentY(30);
		allFriendsForm.layout(fill).fill(true, true).span(2);
		allFriendsForm.layout(submitForm).fill(true, false).span(2);
		allFriendsForm.layout(help).fill(true, false).span(2).indentY(30);

		friendForm.layout().set(CPMigLayout.createForm().spacing(CPMigLayout.SPACING_BUTTONS).margins("0 15 0 0"));
		friendForm.layout(nickname.getControl()).growx();
			// On macOS the read-only name and email labels get a small indent.
			if (SystemProperties.isOs(Os.Macintosh)) {
				friendForm.layout(name).indent(4, 0);
				friendForm.layout(email).indent(4, 0);
			}
		friendForm.layout(nickname.getControl()).growx();
		friendForm.layout(allowForm).span(2);
		friendForm.layout(remove).span(2).align("center");

		allowForm.layout().margin("0");
		
		backupForm.layout().columns(3).margin(15,15);
		backupForm.layout(locationLabel).align(-1, 128).indent(0, 5);
		backupForm.layout(location).fill(true, false).span(2);
		backupForm.layout(allowedSpaceForm).span(2);
			if (SystemProperties.isOs(Os.Macintosh)) {
				backupForm.layout(spaceUsed).indent(0, 0);
			}
		// Radio buttons and labels in the quota row get no gap on macOS and 5 pixels elsewhere.
		int spacing = SystemProperties.isOs(Os.Macintosh) ? 0 : 5;
		allowedSpaceForm.layout().compact().spacing(spacing, spacing);
		allowedSpaceForm.layout(otherButton).indent(20, -1);
		backupForm.layout(restore).align(131072, -1);
		
		layout(true, true);
	}
	
	/**
	 * SWT ignores an out-of-range index such as -1 after clearing the selection, so -1 leaves
	 * nothing selected. In that case the method returns before rebinding, and the fields stay
	 * bound to the previous model.
	 */
	private void setFriendSelection(int index) {
		friends.setSelection(index);
		UserModel u = getSelected();
		if (u == null)
			return;
		// The allow label and the backup group title both include the friend's display name.
		String allowLabelText = getString("allow", u.getDisplayName());
		SWTUtil.setText(allowLabel, allowLabelText);
		String title = backupGroup.getString("title", u.getDisplayName());
		backupGroup.setTitle(title);
		nickname.setModel(u);
		allow.setModel(u);
		offeredSpace.setModel(u);
	}

	/**
	 * Rebuilds the observed stats when the selection differs from `selectedUserId`, then sums the
	 * manifest sizes of every non-null, non-empty stats entry. For example, two source computers
	 * with 1,000,000,000 and 500,000,000 bytes show the formatted size of 1,500,000,000 bytes.
	 */
	private void updateStats() {
		UserModel selected = getSelected();
		if (selected == null || (selectedUserId == null)
				|| (selected.getUserId() != selectedUserId)) {
			setupBackupStats();
		}
		boolean inprogress = false;
		long usedBytes = 0;
		long lastBackupTime = -1L;
		for (BackupStatsModel bs : backupStats) {
			if (bs == null || bs.isEmpty())
				continue;
			inprogress |= bs.isBackingUp();
			usedBytes += bs.getManifestSize();
			if (lastBackupTime < 1
					|| bs.getLastBackupTimestamp() < lastBackupTime) {
				lastBackupTime = bs.getLastBackupTimestamp();
			}
		}

		String usedText = Formatter.getFileSizeString(usedBytes);
		spaceUsed.setText(usedText);
		layout(true, true);
	}

	/**
	 * Detaches this panel from the old stats before clearing them, so a previously selected
	 * friend's backups no longer trigger updateStats. Only the selected friend's computers marked
	 * as sources are observed.
	 */
	private void setupBackupStats() {
		UserModel selected = getSelected();
		for (BackupStatsModel bs : backupStats)
			bs.removeObserver(this);
		backupStats.clear();
		selectedUserId = null;
		if (selected != null) {
			selectedUserId = selected.getUserId();
			List<ComputerModel> allUserComputers = social
					.getUserComputers(selected.getUserId());
			for (ComputerModel cm : allUserComputers) {
				if (cm.isSource()) {
					BackupStatsModel bs = allBackupStats.getSourceBackupStats(cm
							.getGuid());
					bs.addObserver(this);
					backupStats.add(bs);
				}
			}
		}
	}
	
	public void handleEvent(MessageItem.Event.MessageItemShowPanelEvent event){
	}

	/**
	 * Asks for confirmation first. Only on OK does the submit row switch to loading and a
	 * RemoveFriendEvent with the friend's id go to the listeners.
	 */
	protected void handleRemoveFriend() {
		UserModel selected = getSelected();
		if (selected == null) {
			assert false;
			return;
		}

		String title = form.getString("warning.message.title");
		String removeMessage = form.getString("removeMessage");
		CPMessageBox mb = new CPMessageBox(getShell());
		mb.setTitle(title).setMessage(removeMessage)
				.setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
		mb.open();
		MessageBox.ButtonId result = mb.getResult();

		if (result == MessageBox.ButtonId.OK) {
			submitForm.setLoading();
			sendEvent(new Event.RemoveFriendEvent(this, selected.getUserId()));
		}
	}
	
	/**
	 * Looks up the user through the social model, then finds it in `users` with indexOf, which
	 * uses equals. If the user is not in the list, the warning is logged with an exception
	 * attached so the log shows a stack trace.
	 */
	private void selectFriend(int userId) {
		UserModel requestedUser = social.getUsers().getUser(userId);
		int index = users.indexOf(requestedUser);
		if(index >= 0) {
			setFriendSelection(index);
			revert();
		} else {
			DebugException e = new DebugException("Unable to select user, not found. userId="+userId);
			log.log(Level.WARNING, e.toString(), e);
		}
	}

	/**
	 * Returns at once when the social model is empty, leaving the current list untouched.
	 */
	public void handleModelUpdate(SocialNetworkModel model) {
		if(model.isEmpty())
			return;
		
		List<UserModel> userList = model.getUsers().getFriends();

		// Rebuilds only when the friend count or the user id at any position differs. For example,
		// ids [3, 7] against [3, 8] count as changed, while the same ids in the same order keep
		// the widget and its selection as they are.
		boolean changed = (users.size() != userList.size());
		if (!changed) {
			for (int i = 0; !changed && i < users.size(); i++) {
				UserModel current = users.get(i);
				UserModel proposed = userList.get(i);
				changed |= (current.getUserId() != proposed.getUserId());
			}
		}
		if (changed) {
			UserModel selected = getSelected();

			// Moves the observer registrations from the old user models to the new ones, so only
			// friends currently listed send handleModelUpdate(UserModel).
			for (UserModel um : users) {
				um.removeObserver(this);
			}
			users.clear();
			users.addAll(userList);
			for (UserModel u : users) {
				u.addObserver(this);
			}

			friends.removeAll();
			for (UserModel um : users) {
				friends.add(um.getDisplayName());;
			}
			
			// removeAll has cleared the widget selection, so at this point the friend form is
			// hidden; the revert below shows it again once the old selection is restored.
			showPanelElements();
			
			boolean friendsExist = friends.getItemCount() > 0;
			if(friendsExist) {
			
				// The previous selection is found in the new list with indexOf. A friend who is no
				// longer present simply ends up with no selection.
				if (selected != null) {
					int index = users.indexOf(selected);
					if (index >= 0) {
						setFriendSelection(index);
					}
				}
				revert();
				
			}
		}
		
		// Stats are rebuilt on every non-empty update, changed or not, because the friend's
		// computers may have changed without the list changing.
		setupBackupStats();
		updateStats();
	}
	
	/**
	 * The friend form is visible and Remove is enabled only while a friend is selected. The whole
	 * friend area and the no-friends message are mutually exclusive, based on whether the list has
	 * items.
	 */
	private void showPanelElements() {
		boolean friendsExist = friends.getItemCount() > 0;
		boolean friendSelected = getSelected() != null;
		
		friendForm.setVisible(friendSelected);
		remove.setEnabled(friendSelected);
		form.layout(allFriendsForm).include(friendsExist);
		form.layout(noFriendsMessage).include(!friendsExist);
		layout(true, true);
	}

	public void handleModelUpdate(UserModel model) {
		assert model != null;

		// Keeps the list entry in step with the model's display name and rewrites the item only
		// when the text actually differs.
		int index = users.indexOf(model);
		if (index >= 0) {
			String currentName = friends.getItem(index);
			String modelName = model.getDisplayName();
			if (!currentName.equals(modelName)) {
				friends.setItem(index, model.getDisplayName());;
			}
		}

		UserModel selected = getSelected();
		// Updates for friends other than the selected one stop here. With no selection at all, the
		// fields bound to the last model are still refreshed.
		if (selected != null && selected.getUserId() != model.getUserId())
			return;

		nickname.update(false);
		allow.update(false);
		offeredSpace.update(false);
		name.setText(model.getFullName());
		email.setText(model.getEmail());
		String allowLabelText = getString("allow", model.getDisplayName());
		SWTUtil.setText(allowLabel, allowLabelText);
		String title = backupGroup.getString("title", model.getDisplayName());
		backupGroup.setTitle(title);
		
		// The backup settings and the help text swap places according to the allow checkbox.
		allFriendsForm.layout(backupForm).include(allow.getValue());
		allFriendsForm.layout(help).include(!allow.getValue());
		
		// Recomputes whether Save is enabled and whether the data-loss warning applies after the
		// fields were refreshed.
		handleFormChanged();
		layout(true, true);
	}

	public void handleModelUpdate(BackupStatsModel model) {
		updateStats();
	}

	/**
	 * Returns null when nothing is selected, and otherwise the model at the same index in `users`.
	 */
	private UserModel getSelected() {
		int index = friends.getSelectionIndex();
		if (index >= 0)
			return users.get(index);
		return null;
	}

	/**
	 * Sends only the parts that changed. The User is null unless the nickname, allow flag or quota
	 * was edited, and the UserConfig is null unless the manifest path changed to a non-null file.
	 */
	private void save() {
		Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
		validate(errors);
		if (errors.size() > 0) {
			showErrors(errors);
			return;
		}
		UserModel selected = getSelected();
		User user = null;
		boolean changed = nickname.isModified();
		changed |= allow.isModified();
		changed |= offeredSpace.isModified();
		if (changed) {
			// All three user values are written to a clone of the model's User, even when only one
			// of them was edited.
			user = (User) selected.getUserObject().clone();
			user.setNickname(nickname.getValue());
			user.setOfferedBytes(offeredSpace.getValue());
			user.setOffered(allow.getValue());
		}

		UserConfig userConfig = null;
		boolean manifestPathChanged = isManifestPathModified() && location.getFile() != null;
		if (manifestPathChanged) {
			// The per-friend config is looked up by user id and cloned before the new manifest
			// path is set on it.
			userConfig = config.getConfig().socialNetwork.userConfigs
					.get(selected.getUserId()).clone();
			String path = location.getFile();
			userConfig.manifestPath.setValue(path);
		}

		submitForm.setLoading();
		sendEvent(new Event.FriendSubmitEvent(this, selected.getUserId(), user,
				userConfig, confirmChangeLocation));
	}

	/**
	 * A blank nickname is the only rule checked; any error stops save before an event is sent.
	 */
	private void validate(Set<CPErrors.Error> errors) {
		if (!LangUtils.hasValue(nickname.getValue())) {
			errors.add(new CPErrors.Error(CPErrors.Global.BLANK_NAME));
		}
	}

	/**
	 * Discards edits by reloading every field from the selected friend's models. With no friend
	 * selected, only the help text is shown.
	 */
	private void revert() {
		UserModel selected = getSelected();
		
		showPanelElements();
		
		if (selected != null) {
			allow.update(true);
			allFriendsForm.layout(backupForm).include(allow.getValue());
			allFriendsForm.layout(help).include(!allow.getValue());
			nickname.update(true);
			offeredSpace.update(true);
			confirmChangeLocation = false;
			// A blank stored path leaves the location empty rather than showing an empty string.
			String manifestPath = config.getManifestPath(selected);
			if (LangUtils.hasValue(manifestPath))
				location.setFile(manifestPath);
			else
				location.setFile(null);

			// Clears any displayed copy job and asks for the current one, but only while the panel
			// is visible or being shown.
			if (showing || isVisible()){
				location.setJob(null);
				sendEvent(new Location.Event.RequestCopyJobEvent(this, 0L));
			}
			
			// Reuses the user-model handler to refresh the labels, the title and the backup group
			// visibility for the selected friend.
			handleModelUpdate(selected);
		} else {
			allFriendsForm.layout(backupForm).include(false);
			allFriendsForm.layout(help).include(true);
		}
		
		handleFormChanged();
		updateStats();
	}

	/**
	 * False when nothing is selected; otherwise true if any of the four editable values differs
	 * from its model.
	 */
	private boolean isModified() {
		UserModel selected = getSelected();

		if (selected == null) {
			return false;
		}

		boolean changed = nickname.isModified();
		changed |= allow.isModified();
		changed |= isManifestPathModified();
		changed |= offeredSpace.isModified();

		return changed;
	}

	private boolean isManifestPathModified() {
		boolean manifestPathChanged = false;
		// While a copy job is attached to the location, the path never counts as modified.
		// Otherwise a blank form path, or one different from the stored one, counts as modified.
		// For example, a stored "/a" against a form value "/b" gives true.
		if (!location.isJob()) {
			String formManifestPath = location.getFile();
			String modelMandifestPath = config.getManifestPath(getSelected());
			manifestPathChanged = !LangUtils.hasValue(formManifestPath)
					|| !modelMandifestPath.equals(formManifestPath);
		}
		return manifestPathChanged;
	}

	/**
	 * Reverts before showing the errors because revert runs handleFormChanged, which resets the
	 * submit row and would otherwise clear the errors just shown.
	 */
	public void showErrors(Collection<CPErrors.Error> errors) {
		revert();
		submitForm.showErrors(errors);
	}

	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;
	}

	/**
	 * With unsaved edits, the first hide attempt shows a save warning and keeps the panel open. A
	 * second attempt, while that warning is showing, discards the edits and lets the panel close.
	 * If the form is not visible, the edits are discarded at once.
	 */
	@Override
	public boolean hide() {
		if (isModified()) {
			if (!submitForm.isWarning()
					&& allFriendsForm.getComposite().isVisible()) {
				submitForm.showWarning("save.warning");
				return false;
			} else {
				revert();
			}
		}
		return true;
	}

	/**
	 * Starts from no selection so that a stale friend is never shown, then selects the friend
	 * named by the triggering event, if any.
	 */
	@Override
	public void onShow(IEvent event) {
		showing = true;
		// clear the selection
		setFriendSelection(-1);
		revert();

		// now select a friend
		if (event instanceof ShowFriendsAction) {
			ShowFriendsAction action = (ShowFriendsAction) event;
			// A show-friends action selects a friend only for a positive id; a ShowPanelEvent
			// accepts any non-null id.
			if (action.getUserId() != null && action.getUserId() > 0) {
				selectFriend(action.getUserId());
			}
		} else if(event instanceof Event.ShowPanelEvent ){
			Event.ShowPanelEvent showFriendEvent = (Event.ShowPanelEvent)event;
			if (showFriendEvent.getUserId() != null) {
				selectFriend(showFriendEvent.getUserId());
			}
		}
		
		super.onShow(event);
		layoutControls();
		showing = false;
	}

	/**
	 * An offer of -1 is treated as unlimited (Long.MAX_VALUE). Data counts as lost when the allow
	 * checkbox is turned off for a friend who is currently offered space, or when the quota
	 * shrinks. For example, 10 GB to 5 GB, or -1 to any fixed size, gives true, while 5 GB to -1
	 * gives false.
	 */
	public boolean isBackupDataLost() {
		UserModel selected = getSelected();
		if (selected == null) {
			return false;
		}

		long allocatedCapacity = selected.getOfferedBytes() == -1
				? Long.MAX_VALUE : selected.getOfferedBytes();
		long changedCapacity = offeredSpace.getValue() == -1
				? Long.MAX_VALUE : offeredSpace.getValue();
		boolean notOffered = !allow.getValue() && selected.isOffered();
		boolean offeredBytesShrink = (allocatedCapacity > changedCapacity);
		return notOffered || offeredBytesShrink;
	}

	// /CLOVER:OFF
	// ON-UI handlers
	public void handleEvent(FormEvent.SubmitEvent event) {
		save();
	}

	public void handleEvent(FormEvent.ModifyEvent event) {
		handleFormChanged();
	}

	/**
	 * The null check covers model updates and form events that arrive while the constructor is
	 * still running, before `submitForm` is assigned.
	 */
	private void handleFormChanged() {
		if (submitForm != null) {
			submitForm.setEnabled(isModified());
			if (isBackupDataLost()) {
				submitForm.showWarning("warning.dataLost");
			} else {
				submitForm.reset();
			}
		}
	}

	public void handleEvent(FormEvent.CancelEvent event) {
		revert();
	}

	/**
	 * Asks for a status update only while the displayed copy job is still running, so idle timer
	 * ticks send nothing.
	 */
	public void handleEvent(Event.UIRequestCopyJobEvent event) {
		CopyJob job = location.getJob();
		if(job != null && job.isRunning()){
			sendEvent(new Location.Event.RequestCopyJobEvent(this, job.getId()));
		}
	}

	public interface Event {

		/**
		 * The no-argument form carries no user id, so the panel opens without selecting a friend.
		 */
		static class ShowPanelEvent extends TaskEvent {

			private final static long serialVersionUID = -3056688261283131698L;
			private final Integer userId;

			public ShowPanelEvent() {
				super(null);
				this.userId = null;
			}

			public ShowPanelEvent(Object source, int userId) {
				super(source);
				this.userId = userId;
			}

			public Integer getUserId() {
				return userId;
			}
		}

		/**
		 * A null user means no user fields changed, and a null userProps means the manifest path
		 * did not change. confirmChangeLocation tells the handler whether the user already
		 * confirmed moving the backup location.
		 */
		static class FriendSubmitEvent extends com.renrilin.event.Event {

			private final static long serialVersionUID = -152933802900174094L;

			private final int userId;
			private final User user;
			private final UserConfig userProps;
			private final boolean confirmChangeLocation;

			public FriendSubmitEvent(Object source, int userId, User user,
					UserConfig userProps, boolean confirmChangeLocation) {
				super(source);
				this.userId = userId;
				this.user = user;
				this.userProps = userProps;
				this.confirmChangeLocation = confirmChangeLocation;
			}

			public int getUserId() {
				return userId;
			}

			public User getUser() {
				return user;
			}

			public UserConfig getUserProps() {
				return userProps;
			}

			public boolean isConfirmChangeLocation() {
				return confirmChangeLocation;
			}
		}

		static class RemoveFriendEvent extends com.renrilin.event.Event {

			private final static long serialVersionUID = 2979111395960274051L;

			private final int userId;

			public RemoveFriendEvent(Object source, int userId) {
				super(source);
				this.userId = userId;
			}

			public int getUserId() {
				return userId;
			}
		}

		/**
		 * Timer event scheduled by the constructor; the panel handles it itself and does not
		 * forward it to listeners.
		 */
		public static class UIRequestCopyJobEvent extends com.renrilin.event.Event {
			
			private static final long serialVersionUID = 8278071862096130790L;

			public UIRequestCopyJobEvent(AppComposite composite) {
				super(composite);
			}
		}
		
		/**
		 * Handlers that the panel's controller implements for every event type the panel sends
		 * upward.
		 */
		static interface Listener {

			void handleEvent(FriendPanel.Event.ShowPanelEvent event);

			void handleEvent(FriendPanel.Event.FriendSubmitEvent event);

			void handleEvent(FriendPanel.Event.RemoveFriendEvent event);

			void handleEvent(Location.Event.RequestCopyJobEvent event);

			void handleEvent(Location.Event.CancelCopyJobEvent event);

			void handleEvent(RemoteDirectoryDialog.Event.LoadPathEvent event);

			void handleEvent(RemoteDirectoryDialog.Event.CreateFolderEvent event);
		}
	}

	@Override
	public void addListener(IListener l, Class... eventClassTypes) {
		// without explicit event types, register for all events this panel sends
		if (eventClassTypes.length > 0)
			super.addListener(l, eventClassTypes);
		else
			super.addListener(l, new Class[] { FriendPanel.Event.ShowPanelEvent.class,
					FriendPanel.Event.FriendSubmitEvent.class,
					FriendPanel.Event.RemoveFriendEvent.class,
					Location.Event.RequestCopyJobEvent.class,
					Location.Event.CancelCopyJobEvent.class,
					RemoteDirectoryDialog.Event.LoadPathEvent.class,
					RemoteDirectoryDialog.Event.CreateFolderEvent.class });
	}

	/**
	 * Passed straight on to the panel's listeners.
	 */
	public void handleEvent(Location.Event.CancelCopyJobEvent event) {
		sendEvent(event);
	}

	/**
	 * The user confirmed the new location in a dialog, so the path is applied and saved right away
	 * with the confirmation flag set. The flag stays set until the next revert.
	 */
	public void handleEvent(Location.Event.ConfirmChangeLocationEvent event) {
		confirmChangeLocation = true;
		location.setFile(event.getLocation());
		save();
	}

	public void handleEvent(RemoteDirectoryDialog.Event.LoadPathEvent event) {
		// upward the event chain
		sendEvent(event);
	}

	public void handleEvent(RemoteDirectoryDialog.Event.CreateFolderEvent event) {
		// upward the event chain
		sendEvent(event);
	}

	// CLOVER:ON
}
