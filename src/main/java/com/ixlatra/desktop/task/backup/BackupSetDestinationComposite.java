/*
 * Builds a three-column row for one computer of a backup set: name or check box, then status, then
 * last backup time. Status and time are filled in only when asked for and when the computer is
 * already a destination. Ticking the box edits the set's destination config directly and tells the
 * DestinationParent. Status and time are read once when the row is built, so they do not follow
 * later changes.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * One destination row of a backup set: the computer's name (with a check box that makes it one of the set's
 * destinations, when selectable), its backup status while it is a destination, and when it last backed up.
 */
public class BackupSetDestinationComposite extends AppComposite {

	private final ComputerModel computer;

	/**
	 * @param selectable
	 *            a check box adds or removes the computer from the set's destinations
	 * @param showStatus
	 *            the destination's backup status shows
	 * @param showLastBackup
	 *            when it last backed up shows
	 */
	public BackupSetDestinationComposite(AppComposite parent, final DestinationParent panel,
		final BackupSetConfigModel config, ComputerModel computer, boolean selectable, boolean showStatus,
		boolean showLastBackup) {
		super(parent, "Backup.Set.Destinations", SWT.NONE);
		this.computer = computer;
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		final GridFormBuilder form = new GridFormBuilder(this);
		form.layout().columns(3).compact().spacing(8, 0);
		final long guid = computer.getGuid();
		// Read once at build time; ticking the box later does not show status or last backup until
		// the row is rebuilt.
		final boolean destination = config.isDestination(guid);
		// A computer without a name shows its guid as text.
		final String name = computer.getName() == null ? String.valueOf(guid) : computer.getName();
		if (selectable) {
			final Button use = form.createCheckbox();
			use.setText(name);
			use.setSelection(destination);
			// A locked destination list leaves the box visible but disabled.
			use.setEnabled(!config.getSet().destinations.isLocked());
			use.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					final BackupSetConfig set = config.getSet();
					if (use.getSelection()) {
						// Changes the set in memory only; saving it is up to whoever overrides
						// modified.
						set.destinations.add(new DestinationConfig(guid));
					} else {
						set.destinations.remove(guid);
					}
					panel.modified(BackupSetDestinationComposite.this);
				}
			});
		} else {
			form.createLabel().setText(name);
		}
		// The label is created even when left empty, so every row has three cells and the columns
		// line up.
		final Label status = form.createLabel();
		if (showStatus && destination) {
			final CPRule.BackupStatus sts = AppModel.getInstance().getTargetStatus(config.getId(), guid);
			status.setText(getString("status." + sts.name()));
		}
		final Label last = form.createLabel();
		if (showLastBackup && destination) {
			final long timestamp = AppModel.getInstance().getBackupStats().getTargetBackupStats(guid)
				.getLastBackupTimestamp();
			// A timestamp of zero or less leaves the cell blank.
			last.setText(timestamp > 0 ? CPFormatter.getLongDateString(timestamp) : "");
		}
	}

	public ComputerModel getComputer() {
		return computer;
	}
}
