package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.task.TaskPanel;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The restore panel of the main window. Its texts and errors use the id "RestorePanel". Its
 * {@link RestorePanelController} sets which computer's backup it restores from.
 */
public class RestorePanel extends TaskPanel {

	private Long guid;

	public RestorePanel(Composite parent) {
		super(parent, RestorePanel.class.getSimpleName(), false);
		setLayout(new GridLayout());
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
