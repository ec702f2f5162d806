/*
 * Provides the shared frame for a destinations tab: a computer list on the left, an area at top
 * right filled by the subclass, a bottom area, and a save/undo row. Selecting a computer moves
 * this tab's observer to that computer, refreshes the top right and bottom areas, discards pending
 * edits and lays the tab out again. The bottom area holds a DestinationsBackupPortlet when the
 * selected computer is a target, and a help composite otherwise. Saving clones the selected
 * computer's object, lets the subclass write its edits into the clone, and sends saveDestination
 * with this tab as context. Responses are handled only when that context comes back. Subclasses
 * supply the list filter, the top right content and the help composite, and may override the edit
 * hooks, which default to no edits.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.ComputerList;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public abstract class AbstractDestinationsTab extends AppComposite implements IModelObserver, ComputerList.SelectionListener,
        IDestinationsTab, FormEvent.Listener {

    private static final Logger log = Logger.getLogger(AbstractDestinationsTab.class.getName());

    /**
     * The computer currently selected in the list, observed by this tab while selected; null when
     * nothing is selected.
     */
    private ComputerModel computer;

    // form builders
    private final CPGridFormBuilder form;
    private final MigFormBuilder listForm;

    private final ComputerList computers;
    protected final AppComposite topRight;
    // Holds either the help composite or the DestinationsBackupPortlet
    protected final AppComposite bottom;
    private AppComposite helpPortlet;
    private DestinationsBackupPortlet backupPortlet;
    // Label is used for vertical spacing on the SWT Layout
    private final Label verticalSpacing;
    // Save / undo row for modified settings
    protected final SubmitForm submitForm;

    public AbstractDestinationsTab(Composite parent, String id) {
        super(parent, id, SWT.NULL);
        // Captured so the dispose listener can reach the tab, since this inside the anonymous
        // class refers to the listener.
        final AbstractDestinationsTab self = this;

        form = new CPGridFormBuilder(this);

        if (SystemProperties.isOs(Os.Macintosh)) {
            this.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        listForm = new CPMigFormBuilder(form.createChild());

        if (SystemProperties.isOs(Os.Macintosh)) {
            listForm.getComposite().setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        final Label lbl = listForm.createLabel("listTitle");

        if (SystemProperties.isOs(Os.Macintosh)) {
            lbl.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        computers = new ComputerList(listForm.getComposite());
        // getComputerListFilter and createTopRight are called from this constructor, before any
        // subclass field initializers have run, so implementations must not depend on subclass
        // instance fields.
        computers.setFilter(getComputerListFilter());
        computers.addSelectionListener(this);

        topRight = form.createChild();
        topRight.setLayout(new FillLayout());

        if (SystemProperties.isOs(Os.Macintosh)) {
            topRight.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        createTopRight(topRight);

        bottom = form.createChild();
        bottom.setLayout(new FillLayout());

        if (SystemProperties.isOs(Os.Macintosh)) {
            bottom.setBackground(CPColor.MAC_SETTINGS_BACKGROUND);
        }

        verticalSpacing = form.createLabel();

        submitForm = form.createSubmitRow("button.save", SubmitForm.CancelMode.UNDO);
        submitForm.addListeners(this);

        // Registration with Services lasts until this tab is disposed. The dispose listener
        // removes it and also detaches the observer from the computer selected at that time.
        Services.getInstance().addListener(getListener(), IEvent.class);
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                Services.getInstance().removeListener(self.getListener());
                if (self.computer != null) {
                    self.computer.removeObserver(self);
                }
            }
        });

        // Load the current computer list
        computers.handleModelUpdate(ComputerListModel.getInstance());
    }

    protected abstract void createTopRight(AppComposite parent);

    protected abstract ComputerList.IComputerListFilter getComputerListFilter();

    public boolean hasComputer(long guid) {
        return computers.hasComputer(guid);
    }

    public void layoutControls() {
        // Uses two columns: the list sits on the left and the top right area on the right, while
        // the bottom area, the spacer and the submit row each span both columns.
        form.layout().columns(2).margin(15, CPLayout.MARGIN_TOP_TABS, 15, 10);

        form.layout(listForm).align(SWT.LEFT, SWT.CENTER);
        form.layout(topRight).align(SWT.RIGHT, SWT.TOP).fill(true, false);
        form.layout(bottom).span(2).indent(0, 15).fill(true, false);

        listForm.layout().set(CPMigLayout.createFreeForm().wrap("1").compact().spacing("8")).fill(true, true).margin("0", "0",
                "10", "0");
        // Under MigLayout syntax, the trailing "!" fixes the list at exactly 200 by 85.
        listForm.layout(computers).size("200!", "85!");

        // The spacer label fills vertically, which pushes the submit row to the bottom of the tab.
        form.layout(verticalSpacing).span(2).fill(false, true);
        form.layout(submitForm).span(2).fill(true, false);

        this.layout(true, true);
        layout(true, true);
        redraw();
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Layout is redone each time the tab becomes visible, because sizes may have changed while
        // it was hidden.
        if (visible) {
            layoutControls();
        }
    }

    protected ComputerModel getSelected() {
        return computer;
    }

    /**
     * Requires a selection, since cm is dereferenced at once. The target flag is set on a clone,
     * and the outcome arrives later through handleEvent(SaveDestinationResponseMessage).
     */
    protected void clickStartBackup() {
        // Set the selected computer to be a target
        final ComputerModel cm = computers.getSelected();
        log.info("User clicked 'Start Backup' for guid=" + cm.getGuid());
        final Computer c = (Computer) cm.getComputerObject().clone();
        c.setTarget(true);
        submitForm.setLoading();
        Services.getInstance().saveDestination(c.getGuid(), c, null, null, false, this);
    }

    public void handleEvent(SaveDestinationResponseMessage msg) {
        final Object requestor = msg.getContext();
        // Compared by identity, so responses to saves requested by any other component are
        // ignored.
        if (requestor == this) {
            if (msg.isSuccess()) {
                submitForm.reset();
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }

    public void handleComputerSelected(ComputerModel lComputer) {
        if (lComputer != null) {
            log.info("User selected computer, guid=" + lComputer.getGuid());
        }
        // Move the observer to the newly selected computer
        if (computer != null) {
            computer.removeObserver(this);
        }

        this.computer = lComputer;

        if (computer != null) {
            computer.addObserver(this);
        }

        updateTopRight(lComputer);
        updateBottom();

        // Any edits made for the previous computer are discarded after the switch.
        _revert();

        layoutControls();
    }

    /**
     * Updates the top right portion of the GUI
     */
    protected abstract void updateTopRight(final ComputerModel computer);

    /**
     * A target computer's portlet is reused only if it belongs to the same guid; otherwise it is
     * disposed and rebuilt. The help composite is always recreated. For example, changing the
     * selection from target A to target B rebuilds the portlet, and choosing a non-target disposes
     * it and creates a fresh help composite.
     */
    private void updateBottom() {

        // Show the backup portlet for a target computer, otherwise the help composite

        final boolean showBackupPortlet = computer != null && computer.isTarget();

        if (showBackupPortlet) {

            if (helpPortlet != null) {
                helpPortlet.dispose();
                helpPortlet = null;
            }

            // If we haven't created the backupPortlet, or if the selected computer does not match, we need to rebuild it.
            if (backupPortlet != null && backupPortlet.getComputer().getGuid() != computer.getGuid()) {
                backupPortlet.dispose();
                backupPortlet = null;
            }

            if (backupPortlet == null) {
                backupPortlet = new DestinationsBackupPortlet(bottom, computer, submitForm);
            }
        } else {
            if (backupPortlet != null) {
                backupPortlet.dispose();
                backupPortlet = null;
            }

            if (helpPortlet != null) {
                helpPortlet.dispose();
                helpPortlet = null;
            }

            helpPortlet = createHelpComposite(computer);
        }
    }

    public abstract AppComposite createHelpComposite(ComputerModel computer);

    /**
     * Updates from the selected computer re-run the bottom choice, so a computer that becomes a
     * target after Start Backup gets swapped to the backup portlet.
     */
    public void handleModelUpdate(ComputerModel computer) {
        updateBottom();
    }

    public void selectComputer(long guid) {
        _revert();
        computers.selectComputer(guid);
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        save();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        // The save button is enabled only while the subclass reports pending changes.
        submitForm.setEnabled(isModified());
        // Clear any shown warning or errors
        submitForm.reset();
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        _revert();
    }

    /**
     * Requires a selection. Any validation error is shown and stops the save before anything is
     * sent.
     */
    private void save() {
        final ComputerModel cm = computers.getSelected();
        final Set<CPErrors.Error> errors = new HashSet<CPErrors.Error>();
        validate(errors);
        if (errors.size() > 0) {
            submitForm.showErrors(errors);
            return;
        }
        final Computer c = (Computer) cm.getComputerObject().clone();
        save(c);
        submitForm.setLoading();
        Services.getInstance().saveDestination(c.getGuid(), c, null, null, false, this);
    }

    /**
     * The submit row is reset, then the subclass restores its fields, and only then is the enabled
     * state read from isModified.
     */
    protected void _revert() {
        this.submitForm.reset();
        revert();
        submitForm.setEnabled(isModified());
    }

    /**
     * The default hooks report no modification and do no validation, reverting or copying, so a
     * tab that does not override them never has anything to save.
     */
    protected boolean isModified() {
        return false;
    }

    protected void validate(Set<CPErrors.Error> errors) {

    }

    protected void revert() {

    }

    protected void save(Computer c) {

    }

    /**
     * The first hide with pending changes shows a warning and refuses. A second hide while that
     * warning is showing reverts the changes and allows the hide.
     */
    public boolean hide() {
        if (isModified()) {
            if (!submitForm.isWarning()) {
                submitForm.showWarning("save.warning");
                return false;
            } else {
                _revert();
            }
        }

        return true;
    }
}
