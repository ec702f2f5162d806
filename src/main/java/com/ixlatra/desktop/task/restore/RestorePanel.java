package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.task.TaskPanel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The restore panel of the main window: a row per job of the service's restore queue (RestoreJobComponent), whose
 * start/stop/remove go to the panel's listeners (its RestorePanelController). Its texts and errors use the id
 * "RestorePanel". The controller sets which computer's backup it restores from.
 */
public class RestorePanel extends TaskPanel {

	private final RestoreJobQueueModel queue;
	private final Map<Long, RestoreJobComponent> rows = new LinkedHashMap<Long, RestoreJobComponent>();
	private Long guid;

	public RestorePanel(Composite parent) {
		super(parent, RestorePanel.class.getSimpleName(), false);
		setLayout(new GridLayout());
		queue = AppModel.getInstance().getRestoreJobQueueModel();
		queue.addObserver(this);
		handleModelUpdate(queue);
	}

	/**
	 * A row per job of the queue, in its order (rows of jobs gone are removed).
	 */
	public void handleModelUpdate(RestoreJobQueueModel model) {
		Map<Long, RestoreJobComponent> old = new LinkedHashMap<Long, RestoreJobComponent>(rows);
		rows.clear();
		for (RestoreJobModel job : model.getJobs()) {
			RestoreJobComponent row = old.remove(job.getId());
			if (row == null) {
				row = new RestoreJobComponent(this, job, AppModel.getInstance().getBackupStats()
					.getTargetBackupStats(job.getJob().getTargetId()));
				row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
				row.addListener(getListener(), RestoreJobComponent.Event.ControlRestoreEvent.class);
			}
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
		this.guid = guid;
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
