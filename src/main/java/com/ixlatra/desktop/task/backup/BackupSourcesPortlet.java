/*
 * Shows a bordered group listing the other computers that back up to this one or, when there are
 * none, a help area of links. It observes the social network model and this machine's computer
 * model. Any social, user or non-self computer update goes through buildComputersForm, which
 * rebuilds the source rows if needed and then calls layoutControls. layoutControls includes
 * exactly one of the two forms and lays out both this group and the owning panel. An update for
 * this computer only rewrites the backup code link text. The invite and backup code links exist
 * only for non-pro clients, while the disable link is always created.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.actions.ShowSettingsAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupInboundDialogAction;
import com.ixlatra.desktop.actions.ToggleInboundBackupAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.task.destinations.DestinationsPanel;
import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.view.MainWindow;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class BackupSourcesPortlet extends StyleableGroup implements IModelObserver {

    private static final Logger log = Logger.getLogger(BackupSourcesPortlet.class.getName());
    /**
     * The key joins the two simple names, giving "BackupPanel.BackupSourcesPortlet", and is passed
     * as the group id to the superclass.
     */
    private static final String ID = BackupPanel.class.getSimpleName() + "." + BackupSourcesPortlet.class.getSimpleName();

    private final AppModel appModel;
    private final SocialNetworkModel social;
    /**
     * Kept apart from the widget parent so layoutView and each BackupSourceLine can lay out the
     * whole owning panel after this group changes size.
     */
    private final AppComposite parentPanel;

    private final CPGridFormBuilder form;
    private final GridFormBuilder sourcesForm;

    private final CPFormBuilder helpForm;

    private final Label dIcon;
    private final Link disable;

    private final Label iIcon;
    private final Link invite;

    private final Label bcIcon;
    private final Link backupCode;

    /**
     * Rows are kept in the sorted order of their computers, so buildComputersForm can compare them
     * index by index with a fresh sorted list. Each row's computer has this group as an observer
     * for as long as the row is in the list.
     */
    private final List<BackupSourceLine> computers = new ArrayList<BackupSourceLine>();

    public BackupSourcesPortlet(AppComposite parent, AppComposite panel, AppModel app) {
        super(parent, ID, parent.getStyle());
        this.appModel = app;
        this.social = app.getSocial();
        // The constructor never calls buildComputersForm, so the row list stays empty and the help
        // form shows until the first model update arrives.
        this.social.addObserver(this);
        this.social.getMyComputer().addObserver(this);

        this.parentPanel = panel;

        // Styles
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        form = new CPGridFormBuilder(this);

        sourcesForm = form.createForm(1);

        //
        // Help Form
        //
        helpForm = new CPFormBuilder(form.createChild());

        // The link fields are final, so both branches must assign them; pro clients get nulls, and
        // layoutControls and handleModelUpdate check for them.
        if (!this.appModel.isProClient()) {
            iIcon = helpForm.createLabel();
            iIcon.setImage(CPImage.getImage("icon_friend"));
            invite = helpForm.createLink("none");
            invite.setFont(CPFont.DEFAULT);
            invite.setForeground(CPColor.SOFT_BLACK_TEXT);
            invite.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The friend tab is opened only when the license is a source and the main
                    // window already has a destinations panel. Otherwise the link's own target
                    // text, e.path e.text, is opened in a browser.
                    boolean destinationsAvailable = LicenseModel.getInstance().isSource()
                            && MainWindow.getInstance().getDestinationPanel() != null;
                    if (destinationsAvailable) {
                        ActionManager.run(new ShowDestinationsAction(DestinationsPanel.Tab.FRIEND));
                    } else {
                        ActionManager.run(new LaunchBrowserAction(e.text, true));
                    }
                }
            });

            bcIcon = helpForm.createLabel();
            bcIcon.setImage(CPImage.getImage("icon_backup_code"));
            String code = social.getMyComputer().getBackupCode();
            // A missing code is replaced by an empty string, so the message format always gets
            // exactly one argument.
            Object[] objects = (LangUtils.hasValue(code)) ? new Object[] { code } : new Object[] { "" };
            backupCode = helpForm.createLink("backupCode", objects);
            backupCode.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    // The settings backup tab is shown first, and then the inbound backup dialog
                    // is opened over it.
                    ActionManager.run(new ShowSettingsAction(SettingsPanel.Tabs.BACKUP));
                    ActionManager.run(new ShowSettingsBackupInboundDialogAction());
                }
            });

            backupCode.setFont(CPFont.DEFAULT);
            backupCode.setForeground(CPColor.SOFT_BLACK_TEXT);
        } else {
            iIcon = null;
            invite = null;
            bcIcon = null;
            backupCode = null;
        }

        dIcon = helpForm.createLabel();
        dIcon.setImage(CPImage.getImage("icon_disable"));
        disable = helpForm.createLink("disable");
        disable.setFont(CPFont.DEFAULT);
        disable.setForeground(CPColor.SOFT_BLACK_TEXT);
        disable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                ActionManager.run(new ToggleInboundBackupAction());
            }
        });
        layoutControls();
    }

    public void layoutControls() {
        // The form margins and row spacing are set again on every call, because this method runs
        // after each model update.
        form.layout().margin(15, 15, 15, 20).spacing(2);
        final int spacing = CPLayout.SPACING_TEXT + 6;
        sourcesForm.layout().compact().spacing(spacing);
        form.layout(sourcesForm).fill(true, false).include(false);

        boolean sourcesExist = LangUtils.hasElements(computers);
        // This include call overrides the include(false) just above, so the sources form is laid
        // out only while rows exist.
        form.layout(sourcesForm).include(sourcesExist);

        // The help form takes the opposite include flag, so only one of the two forms occupies the
        // group at a time.
        form.layout(helpForm).include(!sourcesExist).fill(true, false);
        helpForm.layout().compact();
        helpForm.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));

        if (!sourcesExist) {
            // the invite and backup code links are not created for pro clients
            if (invite != null) {
                // This always evaluates to true here, because invite is non-null only for non-pro
                // clients.
                boolean showInvite = !this.appModel.isProClient();
                helpForm.layout(iIcon).include(showInvite).leftEdge(invite);
                helpForm.layout(invite).include(showInvite).after(iIcon, null).topEdge();

                helpForm.layout(bcIcon).include(true).leftEdge(backupCode);
                // The backup code link sits 8 pixels below the invite link and stretches to the
                // right edge.
                helpForm.layout(backupCode).include(true).after(bcIcon, null).top(new FormAttachment(invite, 8, SWT.BOTTOM))
                        .rightEdge();
            }

            helpForm.layout().compact();
            helpForm.layout(dIcon).leftEdge(disable);
            // The disable link is stacked 8 pixels under the backup code link when that link
            // exists; for pro clients it moves up to the top edge.
            if (backupCode != null) {
                helpForm.layout(disable).after(dIcon, null).top(new FormAttachment(backupCode, 8, SWT.BOTTOM));
            } else {
                helpForm.layout(disable).after(dIcon, null).topEdge();
            }
        }
        layoutView(true);
    }

    /**
     * Lays out this group and all its descendants. With panel set to true, it also lays out the
     * owning panel so that a change in height reaches the surrounding layout.
     */
    public void layoutView(boolean panel) {
        super.layout(true, true);
        if (panel) {
            parentPanel.layout(true, true);
        }
    }

    public void handleModelUpdate(SocialNetworkModel model) {
        buildComputersForm();
    }

    public void handleModelUpdate(ComputerModel model) {
        // An update for this machine affects only the backup code text and never the source rows.
        if (model.isSelf()) {
            if (backupCode != null) {
                String code = model.getBackupCode();
                Object[] objects = (LangUtils.hasValue(code)) ? new Object[] { code } : new Object[] { "" };
                String txt = helpForm.getString("backupCode", objects);
                SWTUtil.setText(backupCode, txt);
            }
        } else {
            buildComputersForm();
        }
    }

    public void handleModelUpdate(UserModel model) {
        buildComputersForm();
    }

    /**
     * Collects the computers that are sources and are not this machine, taken from a cloned list,
     * and sorts them. The rows are rebuilt only when the count or the guid at some position
     * differs. For example, rows [5, 9] against models [5, 7] differ at index 1, so all rows are
     * disposed and recreated.
     */
    private void buildComputersForm() {
        List<ComputerModel> computerList = new ArrayList<ComputerModel>();
        List<ComputerModel> modelComputerList = this.social.getComputers().getComputerModelsClone();
        for (ComputerModel cm : modelComputerList) {
            if (cm.isSource() && !cm.isSelf()) {
                computerList.add(cm);
            }
        }
        // Sorting uses the natural order of ComputerModel, which keeps the index-by-index
        // comparison stable across updates.
        Collections.sort(computerList);

        // compare if the models need to be rebuilt - do this if the size has changed or any of the guids have changed.
        boolean changed = computers.size() != computerList.size();
        if (!changed) {
            for (int i = 0; !changed && i < computers.size(); i++) {
                BackupSourceLine component = computers.get(i);
                ComputerModel cm1 = component.getComputer();
                ComputerModel cm2 = computerList.get(i);

                changed |= cm1.getGuid() != cm2.getGuid();
            }
        }

        if (changed) {
            log.fine("REBUILD Backup Sources list - " + computers.size());
            for (BackupSourceLine component : computers) {
                // Each old computer is unregistered before its row is disposed, so a dropped
                // computer no longer triggers rebuilds here. Rows that are already disposed are
                // skipped.
                component.getComputer().removeObserver(this);
                if (!component.isDisposed())
                    component.dispose();
            }
            this.computers.clear();

            for (ComputerModel cm : computerList) {
                // Observing each source computer makes its updates reach
                // handleModelUpdate(ComputerModel), which runs the rebuild check again.
                cm.addObserver(this);
                BackupSourceLine row = new BackupSourceLine(sourcesForm, parentPanel, cm, social.getMyUser(), this.appModel);
                sourcesForm.layout(row).fill(true, false);
                row.addListener(getListener());
                this.computers.add(row);
            }
        }

        // Runs even when nothing changed, so the include flags and the layout are refreshed after
        // every model update.
        layoutControls();
    }
}
