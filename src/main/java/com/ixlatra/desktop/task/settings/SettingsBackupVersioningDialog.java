/*
 * Edits one backup set's retention policy in a two-column form: each interval is a text field
 * bound to its ConfigItem through the MINUTES converter, and the keep-deleted flag is a checkbox.
 * createControls builds the fields and collects the integer ones in intervals. The OK submit walks
 * that list and then the checkbox, writes back only what changed, and closes. Cancel closes
 * without touching the policy.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.config.ConfigItem;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldTextInteger;
import com.renrilin.swt.form.converter.Converter;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * The versioning of one backup set (its retention policy): how many minutes apart the versions kept are, for the
 * last week, the last 90 days, the last year and the years before, and whether (and how long, in minutes) deleted
 * files are kept. OK writes the changes into the set (saved with the rest of the settings).
 */
public class SettingsBackupVersioningDialog extends CPDialog implements FormEvent.Listener {

	/**
	 * Converts between a field's text and minutes. Null shows as an empty field, and text that is
	 * not a whole number after trimming (e.g. "" or "5m") reads back as null, which handleEvent
	 * treats as no value.
	 */
	private static final Converter<Integer> MINUTES = new Converter<Integer>() {
		public String toControl(Integer value) {
			return value == null ? "" : value.toString();
		}

		public Integer fromControl(String text) {
			try {
				return Integer.valueOf(text.trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	};

	private final BackupSetConfigModel model;
	/**
	 * Holds every integer field in the order it was added, keepDeletedMinutes included;
	 * handleEvent writes them back in this order.
	 */
	private final List<ConfigFormFieldTextInteger> intervals = new ArrayList<ConfigFormFieldTextInteger>();
	private ConfigFormFieldCheckbox keepDeleted;

	public SettingsBackupVersioningDialog(Shell parent, BackupSetConfigModel model) {
		super(parent, "Settings.Backup.Versioning");
		this.model = model;
	}

	@Override
	public void createControls(AppComposite app) {
		final RetentionPolicyConfig policy = model.getSet().retentionPolicy;
		CPGridFormBuilder form = new CPGridFormBuilder(app);
		form.layout().columns(2).spacing(8);
		addInterval(form, "lastWeek", policy.versionLastWeekInterval);
		addInterval(form, "lastNinetyDays", policy.versionLastNinetyDaysInterval);
		addInterval(form, "lastYear", policy.versionLastYearInterval);
		addInterval(form, "previousYears", policy.versionPrevYearsInterval);
		form.createLabel("keepDeleted");
		// The checkbox is kept apart from intervals because it is written back without the null
		// check that the integer fields need.
		keepDeleted = new ConfigFormFieldCheckbox(policy.keepDeleted, form.createCheckbox());
		addInterval(form, "keepDeletedMinutes", policy.keepDeletedMinutes);
		SubmitForm submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
		form.layout(submit).span(2).fill(true, false);
		submit.addListeners(this);
		for (ConfigFormFieldTextInteger field : intervals) {
			field.update(true);
		}
		keepDeleted.update(true);
	}

	private void addInterval(CPGridFormBuilder form, String key, ConfigItem<Integer> item) {
		form.createLabel(key);
		intervals.add(new ConfigFormFieldTextInteger(item, MINUTES, form.createTextInput(60)));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		for (ConfigFormFieldTextInteger field : intervals) {
			Integer value = field.getValue();
			// A locked item is never written. A field whose text is blank or not a number (value
			// null) leaves the model as it was even when modified: e.g. "abc" typed for lastYear
			// keeps the old interval.
			if (!field.isLocked() && value != null && field.isModified()) {
				field.getModel().setValue(value);
			}
		}
		if (!keepDeleted.isLocked() && keepDeleted.isModified()) {
			keepDeleted.getModel().setValue(keepDeleted.getValue());
		}
		close();
	}

	@Override
	public void handleEvent(FormEvent.ModifyEvent event) {
	}

	@Override
	public void handleEvent(FormEvent.CancelEvent event) {
		close();
	}
}
