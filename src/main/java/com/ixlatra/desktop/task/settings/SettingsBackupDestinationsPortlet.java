package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * The destinations portlet of the settings' backup tab: a check box per computer the selected backup set may back up
 * to (its destinations and the other available destinations); checking one adds it to the set's destinations.
 */
public class SettingsBackupDestinationsPortlet extends StyleableGroup implements IModelObserver {

	private final BackupSetConfigModel model;
	private final CPGridFormBuilder form;
	private final List<Button> rows = new ArrayList<Button>();

	public SettingsBackupDestinationsPortlet(Composite parent, SettingsBackupTab tab, BackupSetConfigModel model) {
		super(parent, "Settings.Backup.Destinations", SWT.NONE);
		this.model = model;
		setTitleFont(CPFont.PORTLET_TITLE);
		setTitleColor(CPColor.PORTLET_TITLE);
		setBorderColor(CPColor.PORTLET_BORDER);
		setFillColor(CPColor._CommonColor.WHITE);
		setBorderWidth(1);
		setTitle(getString("title"));
		form = new CPGridFormBuilder(this);
		form.layout().margin(CPLayout.Portlet.MARGINS);
		model.addObserver(this);
		SocialNetworkModel.getInstance().getComputers().addObserver(this);
		addDisposeListener(e -> {
			model.removeObserver(this);
			SocialNetworkModel.getInstance().getComputers().removeObserver(this);
		});
		refresh();
	}

	public void addFormListeners(FormEvent.Listener... listeners) {
		form.addListeners(listeners);
	}

	@Override
	public void handleModelUpdate(BackupSetConfigModel model) {
		refresh();
	}

	@Override
	public void handleModelUpdate(ComputerListModel model) {
		refresh();
	}

	private void refresh() {
		if (isDisposed()) {
			return;
		}
		for (Button row : rows) {
			row.dispose();
		}
		rows.clear();
		if (!model.hasSet()) {
			return;
		}
		final BackupSetConfig set = model.getSet();
		for (final ComputerModel computer : SocialNetworkModel.getInstance().getComputers().getComputerModelsClone()) {
			final Long guid = computer.getGuid();
			if (!set.destinations.containsKey(guid) && !computer.isAvailableTarget()) {
				continue;
			}
			final Button row = form.createCheckbox();
			row.setText(computer.getName() == null ? String.valueOf(guid) : computer.getName());
			row.setSelection(set.destinations.containsKey(guid));
			row.setData(guid);
			row.setEnabled(!set.destinations.isLocked());
			row.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (row.getSelection()) {
						set.destinations.add(new DestinationConfig(guid));
					} else {
						set.destinations.remove(guid);
					}
					form.sendModifyEvent(row);
				}
			});
			rows.add(row);
		}
		layout(true, true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Button row : rows) {
			row.setEnabled(enabled);
		}
	}
}
