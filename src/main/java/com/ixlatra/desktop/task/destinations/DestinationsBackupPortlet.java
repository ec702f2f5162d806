/*
 * Shows one backup destination computer in a bordered group: its last backup status, space
 * offered, space used, address and connection status, plus a button to stop backing up to it. The
 * constructor builds the form and fills it once from the computer and backup-stats models. It then
 * registers as an observer of both models and as a listener for SaveDestinationResponseMessage,
 * and dispose listeners undo those registrations. Model updates rewrite the fields only while the
 * computer is a target. The remove button sends a save request with this portlet as context, and
 * the response handler uses that context to pick out its own reply.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.common.Computer;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.components.CPMessageBox;
import com.ixlatra.desktop.components.ConnectionStatus;
import com.ixlatra.desktop.components.SpaceUsed;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPMigFormBuilder;
import com.ixlatra.desktop.layout.CPMigLayout;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("nls")
public class DestinationsBackupPortlet extends StyleableGroup implements IModelObserver {

    private static final Logger log = Logger.getLogger(DestinationsBackupPortlet.class.getName());

    private final ComputerModel computer;
    private final BackupStatsModel backupStats;
    private final CPMigFormBuilder form;
    private final Text backupStatus;
    private final Text spaceGiven;
    private final SpaceUsed spaceUsed;
    private final Text address;
    private final ConnectionStatus connectionStatus;
    private final Button removeDestinationButton;
    private final SubmitForm submitForm;

    public DestinationsBackupPortlet(AppComposite parent, ComputerModel lComputer, SubmitForm submitForm) {
        super(parent, "Destinations.BackupPortlet", SWT.NONE);
        @SuppressWarnings("hiding")
        final DestinationsBackupPortlet self = this;
        this.computer = lComputer;
        // The stats model is looked up by the computer's guid, so the portlet watches the stats of
        // exactly this computer.
        this.backupStats = BackupStatsCollection.getInstance().getTargetBackupStats(computer.getGuid());
        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setFillColor(CPColor._CommonColor.WHITE);
        this.form = new CPMigFormBuilder(this);
        form.createLabel("lastBackupLabel");
        backupStatus = form.createTextInputReadOnly();

        form.createLabel("spaceGiven");
        spaceGiven = form.createTextInputReadOnly();

        form.createLabel("spaceUsedLabel");
        spaceUsed = new SpaceUsed(form.getComposite(), lComputer, true);

        form.createLabel("address");
        address = form.createTextInputReadOnly();

        form.createLabel("connection.status");
        connectionStatus = new ConnectionStatus(form.getComposite(), lComputer);

        removeDestinationButton = form.createButton("removeBackupDestinationButton");
        removeDestinationButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                self.clickRemoveDestinationButton();
            }
        });
        this.submitForm = submitForm;

        // Initial update from the models.
        handleModelUpdate(computer);
        // Both calls run before the observer registrations further down, so the fields are filled
        // before any change can arrive; they leave the text untouched when the computer is not a
        // target.
        handleModelUpdate(backupStats);

        // The %<s specifier reuses the previous argument, so this yields "3 15 15 15".
        final String margins = String.format("3 %s %<s %<s", "15");
        // The five field rows share size group SG1 so they get equal heights; the sixth row,
        // holding the button, is in its own group SG2.
        form.layout()
                .set(CPMigLayout.createForm()
                .rowContraints("[sg SG1][sg SG1][sg SG1][sg SG1][sg SG1][sg SG2]").spacing(CPMigLayout.SPACING_BUTTONS)
                .margins(margins)).fill(true, true);

        form.layout(backupStatus).clear().growx();
        form.layout(spaceGiven).clear().growx();
        form.layout(address).clear().growx();
        form.layout(spaceUsed).set("w 325!");
        form.layout(connectionStatus).set("w 325!");
        // The button is indented 9 pixels down and skips one cell, so it lands in the value column
        // under the fields rather than in the label column.
        form.layout(removeDestinationButton).clear().indent(0, 9).skip();

        layout(true, true);

        // Add ourself as listener so we can listen for model changes and update when they occur
        computer.addObserver(this);
        backupStats.addObserver(this);
        // Removes this portlet from both models on dispose, so later model updates are not
        // delivered to a disposed widget.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                self.computer.removeObserver(self);
                self.backupStats.removeObserver(self);
            }
        });

        Services.getInstance().addListener(getListener(), SaveDestinationResponseMessage.class);
        addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Resets the shared submit form on dispose, so a loading state set by the remove
                // button is not left behind.
                Services.getInstance().removeListener(self.getListener());
                if (self.submitForm != null) {
                    self.submitForm.reset();
                }
            }
        });
        // Passes 60000 ms (one minute) to scheduleRefresh; the "ago" text from refreshStatus only
        // changes when it is recomputed.
        scheduleRefresh(60000L);
    }

    public ComputerModel getComputer() {
        return computer;
    }

    /**
     * Starts from the "pending" text and overrides it with "in progress" while a backup runs.
     * Otherwise, for a target with non-empty stats and a positive timestamp, it shows the elapsed
     * time. For example, a last backup 90000 ms before now passes 90000 to getElapsedTimeString,
     * and that result is formatted through the "ago" string.
     */
    private void refreshStatus() {
        if (computer == null)
            return;

        String backupStatusText = form.getString("status.lastBackup.pending");

        if (backupStats != null) {
            if (backupStats.isBackingUp()) {
                backupStatusText = form.getString("status.lastBackup.inprogress");
            } else if (computer.isTarget() && !backupStats.isEmpty() && backupStats.getLastBackupTimestamp() > 0) {
                long lastBackupTimeDiff = Time.getNowInMillis() - backupStats.getLastBackupTimestamp();
                String duration = CPText.getElapsedTimeString(lastBackupTimeDiff);
                backupStatusText = form.getString("ago", duration);
            }
        }

        SWTUtil.setText(backupStatus, backupStatusText);
    }

    @Override
    public void handleEvent(AppComposite.UIRefreshEvent event) {
        refreshStatus();
        layout(true, true);
    }

    @Override
    public void handleModelUpdate(BackupStatsModel lBackupStats) {
        // An update from any other stats model comes from a stale registration, so the portlet
        // detaches itself from it and ignores it.
        if (lBackupStats != backupStats) {
            lBackupStats.removeObserver(this);
            return;
        }
        // For a non-target computer the previous text is kept as it is.
        if (!computer.isTarget()) {
            // Don't hide the portlet so the next time it is showing it doesn't start out blank with an invisible connection status.
            return;
        }
        refreshStatus();
        layout(true, true);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // As with the stats handler, an update from a different computer model only unregisters
        // this portlet.
        if (model != computer) {
            model.removeObserver(this);
            return;
        }
        if (!computer.isTarget()) {
            // Don't hide the portlet so the next time it is showing it doesn't start out blank with an invisible connection status.
            return;
        }

        // Name
        String title = getString("title", computer.getDisplayName());
        setTitle(title);

        // Address
        String internal = computer.getFullAddress();
        String external = computer.getPublicFullAddress();
        // Shows only the internal address unless a public address exists, in which case both go
        // through the "addressValue" format string.
        String addressValue = internal;
        if (LangUtils.hasValue(external)) {
            addressValue = getString("addressValue", internal, external);
        }
        SWTUtil.setText(address, addressValue);

        // Offer Size
        if (spaceGiven != null) {
            long offeredBytesOnTarget = computer.getOfferedBytesOnTarget();
            String offeredBytesValue = Formatter.getFileSizeString(offeredBytesOnTarget);
            // A negative offered size replaces the formatted byte string with a word: "unlimited"
            // for a CPC computer, "automatic" otherwise.
            if (offeredBytesOnTarget < 0) {
                if (computer.isCpc())
                    offeredBytesValue = form.getString("spaceGiven.unlimited");
                else
                    offeredBytesValue = form.getString("spaceGiven.automatic");
            }
            SWTUtil.setText(spaceGiven, offeredBytesValue);
        }

        refreshStatus();
        layout(true, true);
    }

    /**
     * Asks for confirmation in an OK/Cancel box with reversed button order, and acts only on OK.
     * Passing `this` as the save context is what lets handleEvent(SaveDestinationResponseMessage)
     * recognise the reply.
     */
    protected void clickRemoveDestinationButton() {
        if (computer == null)
            return;

        log.info("User clicked 'Remove Backup Destination' for guid=" + computer.getGuid());

        // Set all text
        String title = form.getString("warning.message.title");
        String msg = form.getString("warning.stopUsingMessage");

        // Open it
        final CPMessageBox mb = new CPMessageBox(getShell());
        mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.OKCANCEL).setReverse(true);
        mb.open();

        final MessageBox.ButtonId result = mb.getResult();
        if (result == MessageBox.ButtonId.OK) {
            // The change is made on a clone of the model's computer object, and that clone, with
            // its target flag cleared, is what gets sent.
            Computer c = (Computer) computer.getComputerObject().clone();
            c.setTarget(false);
            if (submitForm != null) {
                submitForm.setLoading();
            }
            Services.getInstance().saveDestination(c.getGuid(), c, null, null, false, this);
        }
    }

    /**
     * Responses whose context is some other requestor are ignored. A matching success clears the
     * loading state, and a failure shows the returned errors on the submit form.
     */
    public void handleEvent(SaveDestinationResponseMessage msg) {
        Object requestor = msg.getContext();
        if (requestor == this && submitForm != null) {
            if (msg.isSuccess()) {
                submitForm.reset();
            } else {
                submitForm.showErrors(msg.getErrors());
            }
        }
    }
}
