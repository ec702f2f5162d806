/*
 * Dialog that edits the advanced settings of one backup set: deduplication and compression combos,
 * and checkboxes for encryption, real-time file watching and backing up open files. Each control
 * is bound by a config form field to a property of the BackupSetConfig held by the model.
 * createControls builds the form, loads the current values and then checks the license, which
 * closes the dialog when the advanced-settings permission is missing, then or on any later license
 * update. Each modify event enables OK only when some field differs. Submit writes the unlocked
 * fields back into the config and closes.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.form.ConfigFormFieldCheckbox;
import com.renrilin.swt.form.ConfigFormFieldCombo;
import com.renrilin.swt.layout.FormEvent;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;

public class SettingsBackupAdvancedDialog extends CPDialog implements FormEvent.Listener, IModelObserver {
    private static final Logger log = Logger.getLogger(SettingsBackupAdvancedDialog.class.getName());

    /**
     * Source of the backup set being edited; the dialog closes when it holds none.
     */
    private final BackupSetConfigModel model;

    private CPGridFormBuilder form;
    private ConfigFormFieldCombo dataDeDuplicationField;
    private ConfigFormFieldCombo compressionField;
    private ConfigFormFieldCheckbox encryptionField;
    private ConfigFormFieldCheckbox realtimeField;
    private ConfigFormFieldCheckbox backupOpenFilesField;
    private SubmitForm submit;

    public SettingsBackupAdvancedDialog(Shell parent, BackupSetConfigModel model) {
        super(parent, "Settings.Backup.Advanced");
        this.model = model;
    }

    /**
     * Returns the model's set, or closes the dialog and returns null when there is no set.
     */
    private BackupSetConfig getConfig() {
        if (model.hasSet()) {
            return model.getSet();
        }

        // Else, close the window if we don't have a backupset config
        close();
        return null;
    }

    @Override
    public void createControls(AppComposite app) {
        BackupSetConfig config = getConfig();

        form = new CPGridFormBuilder(app);
        form.addListeners(this);
        // Two columns: a label, then its control, with 8 pixel spacing.
        form.layout().columns(2).spacing(8);

        // Data de-duplication
        form.createLabel("dataDeDuplication");
        Combo dataDeDuplication = form.createCombo("dataDeDuplication.values");
        // Binds the combo to the config property, with these enum names as the values it chooses
        // among.
        dataDeDuplicationField = new ConfigFormFieldCombo(config.dataDeDuplication, dataDeDuplication,
                new String[]{DataDeDuplication.AUTOMATIC.name(),
                DataDeDuplication.FULL.name(),
                DataDeDuplication.MINIMAL.name()});

        // Compression
        form.createLabel("compression");
        Combo compression = form.createCombo("compression.values");
        compressionField = new ConfigFormFieldCombo(config.compression, compression,
                new String[]{Compression.AUTOMATIC.name(),
                Compression.ON.name(),
                Compression.OFF.name()});

        // Encryption
        form.createLabel("encryption");
        Button encryptionButton = form.createCheckbox();
        encryptionField = new ConfigFormFieldCheckbox(config.encryptionEnabled, encryptionButton);

        // Watch files
        form.createLabel("realtime");
        Button realtimeButton = form.createCheckbox();
        realtimeField = new ConfigFormFieldCheckbox(config.watchFiles, realtimeButton);
        
        // Backup open files
        form.createLabel("backupOpenFiles");
        Button backupOpenFilesButton = form.createCheckbox();
        backupOpenFilesField = new ConfigFormFieldCheckbox(config.backupOpenFiles, backupOpenFilesButton);
        

        submit = new SubmitForm(app, "button.ok", SubmitForm.CancelMode.CANCEL);
        submit.addListeners(this);
        // This is only the starting state; each ModifyEvent recomputes whether OK is enabled.
        submit.setEnabled(isModified());

        // Fills the controls from the config before the license check, which may close the dialog
        // at once.
        revert();
        
        // Observing the license afterwards lets a later loss of permission close the open dialog.
        final LicenseModel lic = LicenseModel.getInstance();
        handleModelUpdate(lic);
        lic.addObserver(this);
    }

    private void revert() {
        dataDeDuplicationField.update(true);
        compressionField.update(true);
        encryptionField.update(true);
        realtimeField.update(true);
        backupOpenFilesField.update(true);
    }

    /**
     * Exceptions carry control here: the first modified field throws with its name, which is
     * logged at FINEST. Any other throwable, for example from a field's isModified, is logged at
     * FINER and also counts as modified, so OK stays enabled.
     */
    private boolean isModified() {
        try {
            if (dataDeDuplicationField.isModified()) {
                throw new SettingModifiedException("dataDeDuplicationField");
            }
            if (compressionField.isModified()) {
                throw new SettingModifiedException("compressionField");
            }
            if (encryptionField.isModified()) {
                throw new SettingModifiedException("encryptionField");
            }
            if (realtimeField.isModified()) {
                throw new SettingModifiedException("realtimeField");
            }
            if (backupOpenFilesField.isModified()) {
                throw new SettingModifiedException("backupOpenFilesField");
            }
            return false;
        } catch (SettingModifiedException pe) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest(pe.getName() + " modified");
            }
            return true;
        } catch (Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(e.getMessage());
            }
            return true;
        }
    }

    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // An unchanged submit just closes, like cancel.
        if (!isModified()) {
            close();
            return;
        }

        BackupSetConfig config = getConfig();
        // A null config means getConfig has already closed the dialog.
        if (config == null) {
            return;
        }

        // Locked fields are skipped so their config values are never overwritten from the dialog.
        if (!dataDeDuplicationField.isLocked()) {
            config.dataDeDuplication.setValue(dataDeDuplicationField.getValue());
        }
        if (!compressionField.isLocked()) {
            config.compression.setValue(compressionField.getValue());
        }
        if (!encryptionField.isLocked()) {
            config.encryptionEnabled.setValue(encryptionField.getValue());
        }
        if (!realtimeField.isLocked()) {
            config.watchFiles.setValue(realtimeField.getValue());
        }
        if (!backupOpenFilesField.isLocked()) {
            config.backupOpenFiles.setValue(backupOpenFilesField.getValue());
        }

        close();
    }

    @Override
    public void handleModelUpdate(LicenseModel model) {
        // License updates can arrive after the dialog's widgets are gone, so they are ignored
        // then.
        if (isDisposed()) {
            return;
        }
        final boolean allowed = model.isAuthorized(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        if (!allowed) {
            close();
            return;
        }
    }


    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // ModifyEvents can come before createControls has built the submit form.
        if (submit == null) {
            return;
        }
        submit.setEnabled(isModified());
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        // Resets the submit form before the base dialog displays the errors.
        submit.reset();
        super.showErrors(errors);
    }
}
