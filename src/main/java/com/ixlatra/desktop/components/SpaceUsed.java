/*
 * A label bound to one backup stats model, chosen once by the computer's guid: the target stats
 * when target is true, otherwise the source stats. Each update of that model sets the label to its
 * manifest size, formatted as a file size.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The space a backup takes: for a destination (target true) the archive of this computer on it, for a source the
 * archive it keeps here.
 */
public class SpaceUsed extends AppComposite implements IModelObserver {

	private final BackupStatsModel stats;
	private final Label label;

	public SpaceUsed(Composite parent, ComputerModel computer, boolean target) {
		super(parent, SpaceUsed.class.getSimpleName(), SWT.NONE);
		setLayout(new FillLayout());
		label = new Label(this, SWT.NONE);
		stats = target ? AppModel.getInstance().getBackupStats().getTargetBackupStats(computer.getGuid())
			: AppModel.getInstance().getBackupStats().getSourceBackupStats(computer.getGuid());
		// Observing first and then updating once at once gives the label text before the first
		// model update.
		stats.addObserver(this);
		handleModelUpdate(stats);
	}

	@Override
	public void handleModelUpdate(BackupStatsModel model) {
		// The shown size changes only when this one stats model reports an update.
		SWTUtil.setText(label, Formatter.getFileSizeString(stats.getManifestSize()));
	}
}
