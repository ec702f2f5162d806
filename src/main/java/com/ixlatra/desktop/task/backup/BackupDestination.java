/*
 * Shows one destination row and turns its button press into an event. A computer that is not yet a
 * target sends StartUsingEvent; a target sends ControlBackupDestinationEvent asking for the
 * opposite of its current paused state. The row observes both the computer and that computer's
 * backup stats, and either update refreshes the name and the button text. The choice is taken from
 * the models at click time, not from the label shown.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * One destination of this computer in the backup panel: its name and one button: "start using" for a computer
 * offering space that is not a destination yet, else pause or resume of the backup to it.
 */
public class BackupDestination extends AppComposite implements IModelObserver {

	private final ComputerModel computer;
	private final BackupStatsModel stats;
	private final Label name;
	private final Button button;

	public BackupDestination(Composite parent, ComputerModel computer) {
		super(parent, BackupDestination.class.getSimpleName(), SWT.NONE);
		this.computer = computer;
		// The stats model is looked up once by the computer's guid and kept; observing it is what
		// switches the button between pause and resume.
		this.stats = AppModel.getInstance().getBackupStats().getTargetBackupStats(computer.getGuid());
		setLayout(new GridLayout(2, false));
		name = new Label(this, SWT.NONE);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button = new Button(this, SWT.PUSH);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!isTarget()) {
					sendEvent(new Event.StartUsingEvent(BackupDestination.this, BackupDestination.this.computer));
				} else {
					// Toggle: a paused destination asks to resume (pause false), and a running one
					// asks to pause.
					boolean pause = !isPaused();
					sendEvent(new Event.ControlBackupDestinationEvent(BackupDestination.this,
						BackupDestination.this.computer, pause));
				}
			}
		});
		computer.addObserver(this);
		stats.addObserver(this);
		// Initial fill, because no model update has come yet.
		refresh();
	}

	public ComputerModel getComputer() {
		return computer;
	}

	private boolean isTarget() {
		return computer.getComputerObject().isTarget();
	}

	private boolean isPaused() {
		// No stats yet counts as not paused, so a target without stats shows pause.
		return stats.getStats() != null && stats.getStats().isPaused();
	}

	private void refresh() {
		SWTUtil.setText(name, computer.getDisplayName());
		// Key choice: a non-target gives startUsing; a target gives resume when paused, else
		// pause.
		button.setText(getString(!isTarget() ? "startUsing" : isPaused() ? "resume" : "pause"));
		layout(true, true);
	}

	@Override
	public void handleModelUpdate(ComputerModel model) {
		refresh();
	}

	@Override
	public void handleModelUpdate(BackupStatsModel model) {
		refresh();
	}

	public static interface Event {

		/** Back up to this computer (it offers space). */
		public static class StartUsingEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			private final ComputerModel computer;

			public StartUsingEvent(Object source, ComputerModel computer) {
				super(source);
				this.computer = computer;
			}

			public ComputerModel getComputer() {
				return computer;
			}
		}

		/** Pause (for a day) or resume the backup to this computer. */
		public static class ControlBackupDestinationEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			private final ComputerModel computer;
			private final boolean pause;

			public ControlBackupDestinationEvent(Object source, ComputerModel computer, boolean pause) {
				super(source);
				this.computer = computer;
				this.pause = pause;
			}

			public ComputerModel getComputer() {
				return computer;
			}

			public boolean isPause() {
				return pause;
			}
		}
	}
}
