/*
 * set shows a backup set's scan interval as whole hours in a spinner and its scan time in a text
 * field, and getInterval and getTime read them back. The exact interval passed to set is
 * remembered, so an untouched spinner returns it unchanged even when it is not a whole number of
 * hours.
 */
package com.ixlatra.desktop.task.settings;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * How often a backup set's files are scanned: every so many hours (the set's scanInterval, kept in milliseconds),
 * at a time of day ("HH:mm", its scanTime). Its changes are modify events to the form listeners added.
 */
public class SettingsBackupScanFilesComponent extends AppComposite {

	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 60L * 60 * 1000;

	private final GridFormBuilder form;
	private final Spinner hours;
	private final Text time;
	private long backupSetId;
	/** The interval shown when it is not a whole number of hours (kept as it is unless changed). */
	private long interval;

	public SettingsBackupScanFilesComponent(Composite parent) {
		super(parent, "Settings.Backup.Scan", SWT.NONE);
		form = new GridFormBuilder(this);
		form.layout().columns(4).compact().spacing(5);
		form.createLabel("every");
		hours = new Spinner(this, SWT.BORDER);
		// Starts at 24 and allows 1 to 24 * 365 hours in steps of 1, with no decimal digits and a
		// page step of 24.
		hours.setValues(24, 1, 24 * 365, 0, 1, 24);
		hours.addModifyListener(e -> form.sendModifyEvent(SettingsBackupScanFilesComponent.this));
		form.createLabel("hoursAt");
		time = form.createTextInput(50);
	}

	public void addFormListener(FormEvent.Listener listener) {
		form.addListeners(listener);
	}

	/**
	 * Shows the scan settings of the set.
	 */
	public void set(long backupSetId, long interval, String time) {
		this.backupSetId = backupSetId;
		this.interval = interval;
		// Integer division drops the remainder and Math.max keeps the value at least 1: 90 minutes
		// shows 1 hour, and an interval of 0 also shows 1.
		hours.setSelection((int) Math.max(1, interval / HOUR));
		this.time.setText(time == null ? "" : time);
	}

	public long getBackupSetId() {
		return backupSetId;
	}

	public long getInterval() {
		// If the spinner still shows the value that set computed, the stored interval is returned
		// exactly. With 90 minutes stored and 1 shown, it returns 90 minutes; choosing 2 returns 2
		// * HOUR = 7,200,000 ms.
		return hours.getSelection() == Math.max(1, interval / HOUR) ? interval : hours.getSelection() * HOUR;
	}

	public String getTime() {
		return time.getText().trim();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		hours.setEnabled(enabled);
		time.setEnabled(enabled);
	}
}
