/*
 * Builds the backup panel from top to bottom: the destinations portlet, the files-to-back-up
 * portlet for the default backup set, and the sources portlet. At most one source detail panel is
 * appended below when opened. showBackupSource and the close event replace or close it, and
 * getBackupSourcePanel treats a disposed one as absent. Responses from outside are routed to the
 * open detail panel, and other events are passed on through sendEvent.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.task.TaskPanel;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.StyleableGroup;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The backup panel of the main window: this computer's destinations ({@link #getDestinations()}), its files to back
 * up (the default backup set's, a {@link FilesToBackupComposite}: its Change saves the selection at once), the
 * computers backing up to this one ({@link #getSources()}) and, when one is opened, its details (a
 * {@link BackupSourcePanel}). Events of its parts (a saved source, copy job requests...) go on to the panel's listeners.
 */
public class BackupPanel extends TaskPanel {

	private final BackupDestinationPortlet destinations;
	private final BackupSourcesPortlet sources;
	/**
	 * At most one is open at a time. It may hold a disposed panel, which is why callers go through
	 * getBackupSourcePanel.
	 */
	private BackupSourcePanel sourcePanel;

	public BackupPanel(Composite parent) {
		super(parent, "button_task_backup", false);
		setLayout(new GridLayout());
		destinations = new BackupDestinationPortlet(this);
		destinations.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final StyleableGroup filesPortlet = new StyleableGroup(this, "FilesToBackUp");
		filesPortlet.setLayout(new GridLayout());
		filesPortlet.setTitle(filesPortlet.getString("title"));
		filesPortlet.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The composite is not kept; DestinationParent lets it lay this panel out again when its
		// rows change.
		new FilesToBackupComposite(filesPortlet, new DestinationParent(this), ConfigModel.getInstance().getBackupSet(
			BackupSetConfig.DEFAULT_ID)).setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		sources = new BackupSourcesPortlet(this, this, AppModel.getInstance());
		sources.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	public BackupSourcesPortlet getSources() {
		return sources;
	}

	/** Lays the panel out again for the current backup sets. */
	public void layoutView() {
		layout(true, true);
	}

	public BackupDestinationPortlet getDestinations() {
		return destinations;
	}

	/**
	 * Opens the details of a computer backing up to this one (in place of the one open).
	 */
	public BackupSourcePanel showBackupSource(ComputerModel source) {
		// The previous panel is disposed first, so only one detail panel sits in the layout.
		if (sourcePanel != null && !sourcePanel.isDisposed()) {
			sourcePanel.dispose();
		}
		sourcePanel = new BackupSourcePanel(this, source, AppModel.getInstance());
		sourcePanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Its events go to this panel's own listener.
		sourcePanel.addListener(getListener());
		layout(true, true);
		return sourcePanel;
	}

	public BackupSourcePanel getBackupSourcePanel() {
		// A disposed panel counts as none.
		return sourcePanel != null && !sourcePanel.isDisposed() ? sourcePanel : null;
	}

	/**
	 * The answer to a saved source: shown on its panel (which closes when there are none).
	 */
	public void showErrorsSaveBackupSource(Collection<CPErrors.Error> errors) {
		if (getBackupSourcePanel() != null) {
			// Without an open panel the errors are dropped.
			sourcePanel.showErrors(errors);
		}
	}

	/**
	 * A copy job's progress, for the source panel that moves its archive.
	 */
	public void handleEvent(CopyJobResponseMessage msg) {
		if (getBackupSourcePanel() != null) {
			// Dropped when no source panel is open.
			sourcePanel.handleEvent(msg);
		}
	}

	public void handleEvent(BackupSourcePanel.Event.CloseBackupSourceEvent event) {
		if (getBackupSourcePanel() != null) {
			sourcePanel.dispose();
			// Cleared so later calls see no panel instead of touching the disposed one.
			sourcePanel = null;
			layout(true, true);
		}
	}

	/**
	 * Events of the panel's parts go on to its listeners.
	 */
	public void handleEvent(IEvent event) {
		// Forwarded unchanged, so the panel's listeners see the part's event as it was sent.
		sendEvent(event);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;
	}

	public static interface Event {
		public static class ShowPanelEvent extends TaskEvent {
			private static final long serialVersionUID = 1L;

			public ShowPanelEvent(Object source) {
				super(source);
			}
		}
	}
}
