/*
 * Lets the user pick a backup of a source computer at one of its targets, browse or search its
 * files, and queue a restore of the checked files; it also mirrors the restore job queue as rows.
 * The source is this computer unless setGuid names another. refreshTargets rebuilds the target
 * combo, and reload clears the error, shows or removes the data password prompt, then reloads the
 * tree. A key comes from privateKeys, or from the system's custom key when its checksum matches
 * the source's. Job rows are reused by job id and disposed when their jobs leave the queue.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.task.TaskPanel;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.swt.layout.GridFormBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The restore panel of the main window: the backup to restore from (this computer's, or the computer's the controller
 * names, at one of its destinations), its files in a {@link RestoreTreeViewer} (decrypted with the backup's data key:
 * the service's key where it fits the source computer's data-key checksum, else the one a
 * {@link RestoreDataPasswordPrompt} decrypted from the service's secure data key), a Restore button that sends the
 * checked files as a restore job, and a row per job of the service's restore queue (RestoreJobComponent), whose
 * start/stop/remove go to the panel's listeners (its RestorePanelController). Its texts and errors use the id
 * "RestorePanel". The controller sets which computer's backup it restores from.
 */
public class RestorePanel extends TaskPanel implements RestoreDataPasswordPrompt.Event.Listener {

	private final RestoreJobQueueModel queue;
	/**
	 * Job rows by job id, in queue order, reused across updates so rows are not rebuilt each time.
	 */
	private final Map<Long, RestoreJobComponent> rows = new LinkedHashMap<Long, RestoreJobComponent>();
	/**
	 * Null means this computer is the source; otherwise it is the source guid, and only this
	 * computer is listed as a target.
	 */
	private Long guid;
	/**
	 * Data keys by source guid, filled only from data password prompts.
	 */
	private final Map<Long, DataKey> privateKeys = new HashMap<Long, DataKey>();
	private SecureDataKey secureDataKey;
	private RestoreDataPasswordPrompt prompt;
	/**
	 * The source the open prompt was made for; a different source replaces the prompt.
	 */
	private long promptSource;
	/**
	 * Target guids in the same order as the combo items, so a combo index is also an index here.
	 */
	private final List<Long> targets = new ArrayList<Long>();
	private final GridFormBuilder form;
	private final Combo targetCombo;
	private final RestoreTreeViewer tree;
	private final org.eclipse.swt.widgets.Text searchText;
	private final Label fileCount;
	private final Label error;
	private final Button restoreButton;

	public RestorePanel(Composite parent) {
		super(parent, RestorePanel.class.getSimpleName(), false);
		form = new GridFormBuilder(this);
		GridFormBuilder top = form.createForm(4);
		form.layout(top).fill(true, false);
		top.createLabel("restoreFrom");
		targetCombo = new Combo(top.getComposite(), SWT.READ_ONLY);
		targetCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				reload();
			}
		});
		searchText = top.createTextInput(160);
		top.layout(searchText).fill(true, false);
		final Button searchButton = top.createButton("button.search");
		final SelectionAdapter search = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				search();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				search();
			}
		};
		searchButton.addSelectionListener(search);
		// Enter in the search field (the default selection) searches too.
		searchText.addSelectionListener(search);
		tree = new RestoreTreeViewer(this, this);
		form.layout(tree).fill(true, true).size(SWT.DEFAULT, 200);
		error = form.createLabel(null, SWT.WRAP);
		form.layout(error).fill(true, false);
		GridFormBuilder bottom = form.createForm(2);
		form.layout(bottom).fill(true, false);
		fileCount = bottom.createLabel();
		bottom.layout(fileCount).fill(true, false);
		restoreButton = bottom.createButton("button.restore");
		restoreButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				restore();
			}
		});
		// Observes the computer list (for targets) and the queue (for job rows). Only the queue is
		// loaded here, so the targets fill on the first computer list update or on setGuid.
		SocialNetworkModel.getInstance().getComputers().addObserver(this);
		queue = AppModel.getInstance().getRestoreJobQueueModel();
		queue.addObserver(this);
		handleModelUpdate(queue);
	}

	/**
	 * The backup whose files the tree shows: the panel's computer (null: this computer) at the destination chosen.
	 */
	public BackupId getBackupId() {
		final int index = targetCombo.getSelectionIndex();
		// An index outside targets, such as -1 when nothing is selected, gives no backup.
		if (index < 0 || index >= targets.size()) {
			return null;
		}
		return new BackupId(getSourceGuid(), targets.get(index));
	}

	private long getSourceGuid() {
		if (guid != null) {
			return guid.longValue();
		}
		final ComputerModel me = SocialNetworkModel.getInstance().getMyComputer();
		// Until this computer is known, the source guid is 0.
		return me == null ? 0 : me.getGuid();
	}

	/**
	 * Whether a backup is chosen whose files can be shown (its data key is known).
	 */
	public boolean isArchiveAvailable() {
		final BackupId id = getBackupId();
		return id != null && getPrivateKey(id) != null;
	}

	/**
	 * @return the data key of the backup's source, or null
	 */
	public DataKey getPrivateKey(BackupId id) {
		if (id == null) {
			return null;
		}
		final DataKey key = privateKeys.get(id.getSourceGuid());
		final DataKey given = SystemModel.getInstance().getCustomDataKey();
		final ComputerModel source = SocialNetworkModel.getInstance().getComputer(id.getSourceGuid());
		// A prompt key wins. The custom key is used only when its checksum equals the source
		// computer's private key checksum.
		if (key == null && given != null && source != null && given.getChecksum().equals(source.getPrivateKeyChecksum())) {
			return given;
		}
		return key;
	}

	public boolean isPrivateKeysEmpty() {
		// True only with no prompt keys and no custom key at all, whatever the source.
		return privateKeys.isEmpty() && SystemModel.getInstance().getCustomDataKey() == null;
	}

	/**
	 * The data key a data password prompt decrypted for a source computer; its backups can be shown now.
	 */
	public void handleEvent(RestoreDataPasswordPrompt.Event.DataPasswordEvent event) {
		privateKeys.put(event.getSourceGuid(), event.getDataKey());
		tree.clear(); // else the tree keeps the same backup as it was shown without the key (empty)
		reload();
	}

	/**
	 * The service's data key came (SystemModel) with its secure form (null unless a data password opens it): the
	 * chosen backup is shown afresh, or the data password asked for it.
	 */
	public void setSecureDataKey(SecureDataKey secureDataKey) {
		this.secureDataKey = secureDataKey;
		// Cleared as for a prompt key, so the tree loads again under the new key state.
		tree.clear();
		reload();
	}

	public void setBackupQueryErrorCode(BackupQueryErrorCode errorCode) {
		// Null clears the error; otherwise the text comes from the key error.<CODE>.
		error.setText(errorCode == null ? "" : getString("error." + errorCode.name()));
		layout(true, true);
	}

	public void setFileCountLabel(RestoreTreeViewer.FileTotals totals) {
		fileCount.setText(getString(totals.done ? "fileCount" : "fileCountSoFar", totals.files,
			CPFormatter.getFileSizeString(totals.bytes)));
		// Restore is enabled once anything is counted, files or directories, even while counting
		// is not done.
		restoreButton.setEnabled(totals.files > 0 || totals.dirs > 0);
		layout(true, true);
	}

	/**
	 * The computers changed: the backups to choose from may have.
	 */
	@Override
	public void handleModelUpdate(ComputerListModel model) {
		refreshTargets();
	}

	/**
	 * Shows the destinations of the panel's computer (its backups) to choose from, and the chosen one's files.
	 */
	private void refreshTargets() {
		// Read before clearing, so the same target stays selected while it is still listed.
		final BackupId chosen = getBackupId();
		targets.clear();
		targetCombo.removeAll();
		for (ComputerModel c : SocialNetworkModel.getInstance().getComputers().getComputerModelsClone()) {
			if (guid == null ? c.isTarget() : c.isSelf()) {
				targets.add(c.getGuid());
				targetCombo.add(c.getName() == null ? String.valueOf(c.getGuid()) : c.getName());
			}
		}
		// A vanished target gives index -1, clamped to 0, so the first target is chosen. With
		// targets [3, 5] and old target 5, the index is 1.
		final int index = chosen == null ? 0 : Math.max(0, targets.indexOf(chosen.getTargetGuid()));
		// With no targets nothing is selected, and reload clears the tree.
		if (!targets.isEmpty()) {
			targetCombo.select(index);
		}
		reload();
	}

	private void reload() {
		setBackupQueryErrorCode(null);
		final BackupId id = getBackupId();
		// A prompt is wanted only for a chosen backup without a key. secureDataKey may itself be
		// null, which removes any prompt.
		showPrompt(id != null && getPrivateKey(id) == null ? secureDataKey : null, id == null ? 0 : id.getSourceGuid());
		if (id == null) {
			tree.clear();
			return;
		}
		tree.reload(id.getSourceGuid(), id.getTargetGuid(), 0, false);
	}

	/**
	 * The data password prompt above the tree while the chosen backup's key is missing and a secure key can give it.
	 */
	private void showPrompt(SecureDataKey key, long source) {
		// An existing prompt goes when no key is needed or when the source changed, so that a new
		// one is made for the new source below.
		if (prompt != null && (key == null || source != promptSource)) {
			prompt.dispose();
			prompt = null;
			layout(true, true);
		}
		if (key != null && prompt == null) {
			prompt = new RestoreDataPasswordPrompt(this);
			prompt.setSecureDataKey(source, key);
			prompt.create();
			// The panel hears the decrypted key through handleEvent(DataPasswordEvent).
			prompt.addListener(this);
			form.layout(prompt).fill(true, false);
			// Placed directly above the tree in the form.
			prompt.moveAbove(tree);
			promptSource = source;
			layout(true, true);
		}
	}

	/**
	 * Searches the chosen backup for the files whose names hold the text typed (an empty text shows the whole backup
	 * again).
	 */
	private void search() {
		final String text = searchText.getText().trim();
		// Nothing happens without a chosen backup whose key is known.
		if (getBackupId() == null || !isArchiveAvailable()) {
			return;
		}
		// Empty or blank text (after trim) returns to the full backup instead of searching.
		if (text.isEmpty()) {
			tree.clear();
			reload();
		} else {
			tree.search(text);
		}
	}

	/**
	 * Sends the files checked in the tree as a restore job (to their own place, the newest versions unless a version
	 * is checked).
	 */
	private void restore() {
		final BackupId id = getBackupId();
		// Nothing is sent while the tree is clear.
		if (id == null || tree.isClear()) {
			return;
		}
		// A job for this user, from the chosen source at the chosen target. The tree adds the
		// checked files, and the job is handed to the service with this panel.
		final RestoreJob job = new RestoreJob(AppModel.getInstance().getUsers().getMyUser().getUserId(),
			id.getSourceGuid(), id.getTargetGuid());
		tree.addRestoreGroups(job);
		Services.getInstance().restoreFiles(job, this);
	}

	public RestoreTreeViewer getTree() {
		return tree;
	}

	/**
	 * A row per job of the queue, in its order (rows of jobs gone are removed).
	 */
	public void handleModelUpdate(RestoreJobQueueModel model) {
		// A copy of the previous rows: each job still queued takes its row out of the copy, so
		// what remains belongs to jobs that are gone and gets disposed.
		Map<Long, RestoreJobComponent> old = new LinkedHashMap<Long, RestoreJobComponent>(rows);
		rows.clear();
		for (RestoreJobModel job : model.getJobs()) {
			RestoreJobComponent row = old.remove(job.getId());
			if (row == null) {
				row = new RestoreJobComponent(this, job, AppModel.getInstance().getBackupStats()
					.getTargetBackupStats(job.getJob().getTargetId()));
				form.layout(row).fill(true, false);
				// Only ControlRestoreEvent is forwarded from a row to the panel's listener.
				row.addListener(getListener(), RestoreJobComponent.Event.ControlRestoreEvent.class);
			}
			// Reinserted in queue order, so the map keeps the queue's order, even for reused rows.
			rows.put(job.getId(), row);
		}
		for (RestoreJobComponent gone : old.values()) {
			gone.dispose();
		}
		layout(true, true);
	}

	/** A row's start, stop or remove goes on to the panel's listeners. */
	public void handleEvent(RestoreJobComponent.Event.ControlRestoreEvent event) {
		sendEvent(event);
	}

	/**
	 * The computer whose backup is restored from (null: this computer's).
	 */
	public Long getGuid() {
		return guid;
	}

	void setGuid(Long guid) {
		// Setting the source rebuilds the target list, since another computer's source lists only
		// this computer.
		this.guid = guid;
		refreshTargets();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;
	}

	public static interface Event {

		/** Show the panel, restoring from the computer of the guid (null: this computer). */
		public static class ShowPanelEvent extends TaskEvent {
			private static final long serialVersionUID = 1L;

			private final Long guid;

			public ShowPanelEvent(Object source) {
				this(source, null);
			}

			public ShowPanelEvent(Object source, Long guid) {
				super(source);
				this.guid = guid;
			}

			public Long getGuid() {
				return guid;
			}
		}
	}
}
