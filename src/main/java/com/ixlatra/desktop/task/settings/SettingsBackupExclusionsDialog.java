/*
 * Edits a backup set's userExcludes as multi-line text. createControls fills the text from the
 * set's pattern list, one pattern per line, and a submit parses the lines back into a new
 * OsPatternList. Both read the set from the model at the time of the call. Submit and cancel both
 * close the dialog, and modify events are ignored.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.OsPatternList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Shell;

/**
 * The files one backup set leaves out: the user's exclude patterns (regular expressions), one a line. OK writes
 * them into the set (saved with the rest of the settings); the tab then drops selected paths they exclude.
 */
public class SettingsBackupExclusionsDialog extends CPDialog implements FormEvent.Listener {

	private final BackupSetConfigModel model;
	/**
	 * Created in createControls, so the submit handler relies on createControls having run first.
	 */
	private Text patterns;

	public SettingsBackupExclusionsDialog(Shell parent, BackupSetConfigModel model) {
		super(parent, "Settings.Backup.Exclusions");
		this.model = model;
	}

	@Override
	public void createControls(AppComposite app) {
		BackupSetConfig set = model.getSet();
		CPGridFormBuilder form = new CPGridFormBuilder(app);
		form.createLabel("patterns");
		patterns = new Text(app, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		form.layout(patterns).fill(true, true).size(360, 160);
		OsPatternList list = set.backupPaths.userExcludes.getValue();
		patterns.setText(list == null ? "" : String.join("\n", list.getPatternStrings()));
		// A locked setting shows its patterns but cannot be edited.
		patterns.setEnabled(!set.backupPaths.userExcludes.isLocked());
		SubmitForm submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
		form.layout(submit).fill(true, false);
		submit.addListeners(this);
	}

	@Override
	public void handleEvent(FormEvent.SubmitEvent event) {
		BackupSetConfig set = model.getSet();
		// The lock is checked again at submit, so a locked setting is never written here.
		if (!set.backupPaths.userExcludes.isLocked()) {
			OsPatternList list = new OsPatternList();
			// \R splits on any line break, so both Windows and Unix line endings work. Each line
			// is trimmed and blank lines are skipped, so "  a  \n\n b" gives the patterns a and b.
			for (String line : patterns.getText().split("\\R")) {
				if (!line.trim().isEmpty()) {
					list.addPattern(line.trim());
				}
			}
			// The value is set only when the new list differs, so pressing OK without edits leaves
			// the setting untouched.
			if (!list.equals(set.backupPaths.userExcludes.getValue())) {
				set.backupPaths.userExcludes.setValue(list);
			}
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
