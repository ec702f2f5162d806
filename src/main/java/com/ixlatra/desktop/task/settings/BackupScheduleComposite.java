/*
 * Edits a RunWindow. setValue copies a window into two radio buttons, two time fields and one
 * checkbox per Weekday, and getValue builds a new RunWindow from them. Every radio, checkbox and
 * text change calls the parent form's sendModifyEvent with this composite as the source, so that
 * form's listeners learn of each edit. The days sit in their own child grid, so wrap changes only
 * that grid's column count.
 */
package com.ixlatra.desktop.task.settings;

import com.renrilin.backup.RunWindow;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Weekday;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

/**
 * The backup schedule of a set (its run window): always, or between two times of day ("HH:mm") on the days checked.
 * Made in the next cell of a form; its changes are that form's modify events. The days wrap onto two rows when the
 * tab is narrow ({@link #wrap(boolean)}).
 */
public class BackupScheduleComposite extends AppComposite {

	private final Button always;
	private final Button between;
	private final Text start;
	private final Text end;
	private final AppComposite daysComposite;
	/**
	 * EnumMap keeps the days in Weekday order, the same order in which their checkboxes are
	 * created and laid out.
	 */
	private final Map<Weekday, Button> days = new EnumMap<Weekday, Button>(Weekday.class);

	public BackupScheduleComposite(final GridFormBuilder parentForm, SettingsBackupTab tab) {
		super(parentForm.getComposite(), "Settings.Backup.Schedule", SWT.NONE);
		GridFormBuilder form = new GridFormBuilder(this);
		// Four columns: the between radio, the start field, the "and" label and the end field fill
		// one row, while the always radio and the days span all four.
		form.layout().columns(4).compact().spacing(5);
		always = form.createRadioButton();
		always.setText(getString("always"));
		form.layout(always).span(4);
		between = form.createRadioButton();
		between.setText(getString("between"));
		start = form.createTextInput(50);
		form.createLabel("and");
		end = form.createTextInput(50);
		GridFormBuilder daysForm = new GridFormBuilder(form.createChild("days"));
		daysComposite = daysForm.getComposite();
		form.layout(daysComposite).span(4);
		// One column per weekday keeps all the days on one row by default.
		daysForm.layout().columns(Weekday.values().length).compact().spacing(5);
		// One shared listener serves every radio button and day checkbox.
		SelectionAdapter modified = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				parentForm.sendModifyEvent(BackupScheduleComposite.this);
			}
		};
		for (Weekday day : Weekday.values()) {
			Button b = daysForm.createCheckbox();
			b.setText(getString(day.name().toLowerCase()));
			b.addSelectionListener(modified);
			days.put(day, b);
		}
		always.addSelectionListener(modified);
		between.addSelectionListener(modified);
		// SWT fires modify events for setText too, so setValue sends modify events as well as the
		// user's typing does.
		start.addModifyListener(e -> parentForm.sendModifyEvent(BackupScheduleComposite.this));
		end.addModifyListener(e -> parentForm.sendModifyEvent(BackupScheduleComposite.this));
	}

	public void setValue(RunWindow window) {
		// A null window leaves every control as it was.
		if (window == null) {
			return;
		}
		always.setSelection(window.isAlways());
		// Both radios are set explicitly because SWT does not deselect a sibling radio when
		// setSelection is called from code.
		between.setSelection(!window.isAlways());
		// A null time shows as empty text, and getValue then returns an empty string, not null.
		start.setText(window.getStartTimeOfDay() == null ? "" : window.getStartTimeOfDay());
		end.setText(window.getEndTimeOfDay() == null ? "" : window.getEndTimeOfDay());
		for (Map.Entry<Weekday, Button> day : days.entrySet()) {
			// Every day is set, so days missing from the window end up unchecked.
			day.getValue().setSelection(window.getDays().contains(day.getKey()));
		}
	}

	public RunWindow getValue() {
		Set<Weekday> checked = EnumSet.noneOf(Weekday.class);
		for (Map.Entry<Weekday, Button> day : days.entrySet()) {
			if (day.getValue().getSelection()) {
				checked.add(day.getKey());
			}
		}
		// Times are trimmed but not checked against HH:mm here. Checked days are kept even when
		// always is selected.
		return new RunWindow(always.getSelection(), start.getText().trim(), end.getText().trim(), checked);
	}

	/**
	 * Shows the days on two rows (true) or one.
	 */
	public void wrap(boolean wrap) {
		// Rounds up: for seven weekdays, wrapping gives (7 + 1) / 2 = 4 columns, so four days on
		// the first row and three on the second.
		int columns = wrap ? (Weekday.values().length + 1) / 2 : Weekday.values().length;
		new com.renrilin.swt.layout.GridLayoutBuilder(daysComposite).columns(columns);
		// layout(true) makes the composite lay out its children again with the new column count.
		daysComposite.layout(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Each child is disabled as well, so the controls also look disabled and not only stop
		// taking input.
		super.setEnabled(enabled);
		always.setEnabled(enabled);
		between.setEnabled(enabled);
		start.setEnabled(enabled);
		end.setEnabled(enabled);
		for (Button b : days.values()) {
			b.setEnabled(enabled);
		}
	}
}
