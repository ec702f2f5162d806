/*
 * Keeps one BackupDestination row for each other computer that is a target or an available target,
 * adding and disposing rows as the computer list changes. Every registered listener is attached to
 * every row, old or new, for the two destination events. It also shows the errors of a
 * save-destination response in a form that starts hidden.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.StyleableGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The destinations of this computer in the backup panel: a {@link BackupDestination} per computer that is a
 * destination or offers space, kept in step with the computer list. Their events go to this portlet's listeners.
 */
public class BackupDestinationPortlet extends StyleableGroup implements IModelObserver {

	private final ComputerListModel computers;
	/**
	 * Rows by computer guid; the map decides whether a row exists, so each computer has at most
	 * one.
	 */
	private final Map<Long, BackupDestination> rows = new HashMap<Long, BackupDestination>();
	/**
	 * Kept so that rows created later get the listeners added earlier.
	 */
	private final List<IListener> listeners = new ArrayList<IListener>();
	private final SubmitForm messages;

	public BackupDestinationPortlet(Composite parent) {
		super(parent, BackupDestinationPortlet.class.getSimpleName());
		setLayout(new GridLayout());
		setTitle(getString("title"));
		messages = new SubmitForm(this, "button.ok", SubmitForm.CancelMode.NONE);
		// Hidden until a response carries errors.
		messages.setVisible(false);
		computers = AppModel.getInstance().getComputers();
		computers.addObserver(this);
		handleModelUpdate(computers);
	}

	/**
	 * The listener receives the destinations' events.
	 */
	@Override
	public void addListener(IListener l) {
		listeners.add(l);
		// Rows already present get the new listener too, so it does not matter whether addListener
		// comes before or after model updates.
		for (BackupDestination row : rows.values()) {
			addRowListener(row, l);
		}
	}

	private static void addRowListener(BackupDestination row, IListener l) {
		row.addListener(l, BackupDestination.Event.StartUsingEvent.class,
			BackupDestination.Event.ControlBackupDestinationEvent.class);
	}

	public List<BackupDestination> getDestinations() {
		return new ArrayList<BackupDestination>(rows.values());
	}

	public void handleModelUpdate(ComputerListModel model) {
		for (ComputerModel cm : model.getComputerModelsClone()) {
			// This computer is never shown. A computer that is neither a target nor an available
			// target has its row disposed.
			boolean shown = !cm.isSelf() && (cm.getComputerObject().isTarget() || cm.isAvailableTarget());
			BackupDestination row = rows.get(cm.getGuid());
			if (shown && row == null) {
				row = new BackupDestination(this, cm);
				row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				for (IListener l : listeners) {
					addRowListener(row, l);
				}
				rows.put(cm.getGuid(), row);
			} else if (!shown && row != null) {
				row.dispose();
				rows.remove(cm.getGuid());
			}
		}
		layout(true, true);
	}

	/**
	 * The answer to a "start using" of a destination: its errors show here.
	 */
	public void handleEvent(SaveDestinationResponseMessage msg) {
		List<CPErrors.Error> errors = new ArrayList<CPErrors.Error>(msg.getErrors());
		// A response without errors hides the form again, so an earlier failure does not linger.
		messages.setVisible(!errors.isEmpty());
		if (!errors.isEmpty()) {
			messages.showErrors(errors);
		}
		layout(true, true);
	}

	public static interface Event {
		public static interface Listener {
			void handleEvent(BackupDestination.Event.StartUsingEvent event);

			void handleEvent(BackupDestination.Event.ControlBackupDestinationEvent event);
		}
	}
}
