/*
 * Declares one update hook per desktop model type, overloaded on the model's class, so the call
 * chosen depends on the model's concrete type. Every hook has an empty default, so an implementer
 * overrides only the models it shows. The model reaches the observer already typed, and no cast is
 * needed.
 */
package com.ixlatra.desktop.interfaces;

import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.UserModel;

/**
 * Observes desktop models: a model's notifyUpdate calls the observer's public handleModelUpdate(&lt;the model's
 * class&gt;), or else its modelUpdate(Model), on the UI thread when the observer is a widget. The views override the
 * updates of the models they show; the others do nothing.
 */
public interface IModelObserver {

	default void handleModelUpdate(ComputerModel model) {
	}

	default void handleModelUpdate(UserModel model) {
	}

	default void handleModelUpdate(BackupStatsModel model) {
	}

	default void handleModelUpdate(ComputerListModel model) {
	}

	default void handleModelUpdate(ConfigModel model) {
	}

	default void handleModelUpdate(LicenseModel model) {
	}

	default void handleModelUpdate(BackupSetConfigModel model) {
	}

	default void handleModelUpdate(RestoreJobModel model) {
	}
}
