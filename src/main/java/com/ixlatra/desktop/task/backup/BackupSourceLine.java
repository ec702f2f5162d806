/*
 * Shows one source computer as a link plus the space it uses, and keeps the link text current by
 * observing the computer. Clicking asks the parent panel to open the computer's details, but only
 * when that parent is a BackupPanel.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Link;

/**
 * One computer backing up to this one, in the backup sources portlet: its name (and its owner's, when it is a
 * friend's) as a link that opens its details in the backup panel, and the space its backup takes here.
 */
public class BackupSourceLine extends AppComposite implements IModelObserver {

	private final ComputerModel computer;
	private final UserModel myUser;
	private final Link name;

	public BackupSourceLine(GridFormBuilder form, final AppComposite parentPanel, ComputerModel computer,
		UserModel myUser, AppModel appModel) {
		super(form.getComposite(), BackupSourceLine.class.getSimpleName(), SWT.NONE);
		this.computer = computer;
		this.myUser = myUser;
		setLayout(new GridLayout(2, false));
		name = new Link(this, SWT.NONE);
		name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		name.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With any other parent the link does nothing.
				if (parentPanel instanceof BackupPanel) {
					((BackupPanel) parentPanel).showBackupSource(BackupSourceLine.this.computer);
				}
			}
		});
		// The SpaceUsed widget is not kept; it fills the second grid column.
		new SpaceUsed(this, computer, false);
		computer.addObserver(this);
		handleModelUpdate(computer);
	}

	public ComputerModel getComputer() {
		return computer;
	}

	@Override
	public void handleModelUpdate(ComputerModel model) {
		String text = computer.getDisplayName();
		UserModel owner = AppModel.getInstance().getUsers().getUser(computer.getUserId());
		// The owner's name is added only when the owner is known and is not this user, checked
		// both by identity and by id. For example, owner id 7 with my id 3 shows the
		// friendComputer text.
		if (owner != null && owner != myUser && owner.getUserId() != myUser.getUserId()) {
			text = getString("friendComputer", text, owner.getDisplayName());
		}
		// Wrapped in an anchor so the whole text is the clickable link.
		SWTUtil.setText(name, "<a>" + text + "</a>");
		layout(true, true);
	}
}
