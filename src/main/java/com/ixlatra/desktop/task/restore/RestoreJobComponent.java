/*
 * Shows one restore job as a row with an icon, a name, a file list, a progress bar, start/pause
 * and remove buttons, a status link and a collapsible grid of details. It observes three models:
 * the job, the backup stats and the job's target computer. Each handleModelUpdate overload
 * refreshes only the widgets that depend on that model. The buttons never change the job
 * themselves; they fire a ControlRestoreEvent carrying the restore id and an action to listeners
 * registered through addListener. The constructor runs each update once before registering as an
 * observer, and a dispose listener removes those registrations and disposes the text-measuring GC.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPFormLayoutDataBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class RestoreJobComponent extends AppComposite implements IModelObserver {

    /**
     * Passed to showDetail when a job completes and ORed into every detail-row include test.
     * Because it is false, a completed job collapses its detail, and each row shows only when its
     * own condition holds.
     */
    private static final boolean SHOWALL = false;

    private final RestoreJobModel job;
    private final BackupStatsModel backupStats;
    /**
     * Holds the job's restore path. An empty value means the restore goes to the original
     * location, so the status link gets no click handler and the completed status text has its
     * anchor tags stripped.
     */
    private final String cmd;

    private String iconName;
    /**
     * Null until the first job update records isRestoring. After that, the progress and button
     * skins are swapped only when the restoring state flips, not on every progress tick.
     */
    private Boolean wasRestoring = null;

    private final CPFormBuilder form;
    private final Label icon;
    private final Label name;
    private final Label files;
    private final ProgressBar progress;
    private final ImageButton controlButton;
    private final Link statusLine;
    private final ImageButton expandButton;

    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedValue;
    private final CustomText detailDestinationValue;
    private final Label detailRestoreFileName;
    private final CustomText detailRestoreFile;
    private final Label detailErrorName;
    private final Label detailErrorValue;

    /**
     * Non-null only while the pointer is over the control or remove button. While it is set,
     * refreshStatusLineText shows this hint and returns early, so model updates cannot overwrite
     * it until mouseExit clears it.
     */
    private String overridingStatusText;

    /** The GC instance used solely for pixel measuring of text */
    private final GC gc = new GC(this);

    // ===========================================================================
    // Interface
    // ===========================================================================
    public interface Event {

        /**
         * Request sent to listeners when the user presses the control or remove button. It names
         * the job by restore id and says whether to START, STOP or REMOVE it.
         */
        public static class ControlRestoreEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -3930136336996700127L;

            private final long restoreId;
            private final ControlRestoreMessage.Action action;

            public ControlRestoreEvent(final Object source, final long restoreId, final ControlRestoreMessage.Action action) {
                super(source);

                this.restoreId = restoreId;
                this.action = action;
            }

            public long getRestoreId() {
                return this.restoreId;
            }

            public ControlRestoreMessage.Action getAction() {
                return this.action;
            }
        }

        /**
         * Callback shape for receivers of ControlRestoreEvent.
         */
        public interface Listener {
            void handleEvent(ControlRestoreEvent event);
        }

    }

    // ===========================================================================
    // Constructor
    // ===========================================================================
    public RestoreJobComponent(final AppComposite parent, final RestoreJobModel job, final BackupStatsModel backupStats) {
        // The parent's id is passed on as this composite's id, so the row shares its parent's id
        // and string lookups made through getString.
        super(parent, parent.getId(), SWT.NONE);

        this.form = new CPFormBuilder(this);
        this.form.layout().compact().margin(0, 2, 0, 0);
        this.form.setFormLayoutDataBuilder(new CPFormLayoutDataBuilder().spacing(5, 0));
        this.job = job;
        this.backupStats = backupStats;
        final String restorePath = job.getRestorePath();
        // Copied into a final field so the anonymous link listener can launch a file browser on
        // this path later.
        this.cmd = restorePath;

        // Undoes the constructor's setup. It releases the GC, which SWT requires for every created
        // GC, and unregisters from the same three models the constructor observes, so disposed
        // widgets are not updated later.
        this.addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(final DisposeEvent e) {
                RestoreJobComponent.this.gc.dispose();
                RestoreJobComponent.this.job.removeObserver(RestoreJobComponent.this);
                RestoreJobComponent.this.backupStats.removeObserver(RestoreJobComponent.this);
                RestoreJobComponent.this.job.getTarget().removeObserver(RestoreJobComponent.this);
            }
        });

        // create components
        this.icon = this.form.createLabel();
        this.name = this.form.createLabel("", SWT.NONE);
        this.files = this.form.createLabel();
        this.files.setFont(CPFont.SMALL);
        this.files.setForeground(CPColor.FADED_TEXT);
        final String fileList = job.getFileListString();
        // The file list is trimmed to 137 pixels, the same width given to the name label. The
        // comparison below adds a tooltip with the full list only when trimming actually cut text.
        this.files.setText(SWTUtil.trim(this, fileList, 137, SWTUtil.TextTrim.RIGHT));

        if (fileList.equals(this.files.getText())) {
            this.files.setToolTipText(null);
        } else {
            this.files.setToolTipText(fileList);
        }

        this.progress = this.form.createProgress();

        this.controlButton = this.form.createImageButton("button_play");
        // Hovering replaces the status line with a hint for what a click would do: pause while the
        // job is restoring, start otherwise. The expand button is hidden while the hint shows.
        this.controlButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(final MouseEvent event) {
                final String actionString = RestoreJobComponent.this.job.isRestoring() ? "pause" : "start";
                RestoreJobComponent.this.overridingStatusText = RestoreJobComponent.this.form.getString("status." + actionString);
                RestoreJobComponent.this.statusLine.setText(RestoreJobComponent.this.overridingStatusText);
                RestoreJobComponent.this.expandButton.setVisible(false);
                RestoreJobComponent.this.form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(final MouseEvent event) {
                // Clearing the override before refreshing lets refreshStatusLineText fall through
                // to the model-based text and make the expand button visible again.
                RestoreJobComponent.this.overridingStatusText = null;
                refreshStatusLineText();
                RestoreJobComponent.this.form.getComposite().layout(true, true);
            }
        });
        this.controlButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The action is chosen from the job's state at click time, not from the button's
                // skin. A running job is asked to STOP, and any other job to START.
                final ControlRestoreMessage.Action action = RestoreJobComponent.this.job.isRestoring() ? ControlRestoreMessage.Action.STOP
                        : ControlRestoreMessage.Action.START;
                final Event.ControlRestoreEvent event = new Event.ControlRestoreEvent(RestoreJobComponent.this, getRestoreId(), action);
                // sendEvent delivers the event to listeners that addListener registered for
                // ControlRestoreEvent.
                sendEvent(event);
            }
        });

        final ImageButton removeButton = this.form.createImageButton("button_stop");
        // Same hover pattern as the control button, but the hint is always the stop text because
        // this button always removes the job.
        removeButton.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
            public void mouseEnter(final MouseEvent event) {
                RestoreJobComponent.this.overridingStatusText = RestoreJobComponent.this.form.getString("status.stop");
                RestoreJobComponent.this.statusLine.setText(RestoreJobComponent.this.overridingStatusText);
                RestoreJobComponent.this.expandButton.setVisible(false);
                RestoreJobComponent.this.form.getComposite().layout(true, true);
            }

            @Override
            public void mouseExit(final MouseEvent event) {
                RestoreJobComponent.this.overridingStatusText = null;
                refreshStatusLineText();
                RestoreJobComponent.this.form.getComposite().layout(true, true);
            }
        });
        removeButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                final Event.ControlRestoreEvent event = new Event.ControlRestoreEvent(RestoreJobComponent.this, getRestoreId(),
                        ControlRestoreMessage.Action.REMOVE);
                sendEvent(event);
            }
        });

        this.statusLine = this.form.createLink();
        this.statusLine.setForeground(CPColor.FADED_TEXT);
        this.statusLine.setFont(CPFont.SMALL);
        // The link is clickable only when there is a restore path to open. Otherwise the completed
        // status text is also shown without anchor tags.
        if (LangUtils.hasValue(this.cmd)) {
            this.statusLine.addSelectionListener(new SelectionAdapter() {

                @Override
                public void widgetSelected(final SelectionEvent e) {
                    ActionManager.run(new LaunchFileBrowserAction(RestoreJobComponent.this.cmd));
                }
            });
        }

        this.expandButton = this.form.createImageButton("button_detailsLess");
        this.expandButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                toggleDetail();
            }
        });

        // The detail grid has two columns: a caption label followed by its value. Each create call
        // below fills the next cell, so the creation order sets which caption sits beside which
        // value.
        AppComposite c = this.form.createChild("detail");
        this.detailForm = new CPGridFormBuilder(c);
        this.detailForm.layout().compact().spacing(5, 5).columns(2);
        this.detailForm.setFont(CPFont.SMALL);
        this.detailForm.setColor(CPColor.FADED_TEXT);
        this.detailTodoName = this.detailForm.createLabel();
        this.detailTodoValue = this.detailForm.createLabel();
        this.detailForm.createLabel("completed");
        this.detailCompletedValue = this.detailForm.createLabel();
        this.detailForm.createLabel("destination");
        this.detailDestinationValue = this.detailForm.createCustomText();
        this.detailDestinationValue.setTrim(SWTUtil.TextTrim.MIDDLE);
        // A restore path is shown formatted; an empty path means the restore goes to the original
        // location, named by a text shared with RestorePanel.
        if (LangUtils.hasValue(this.job.getRestorePath())) {
            final String path = CPFormatter.getPath(this.job.getRestorePath());
            this.detailDestinationValue.setText(path);
        } else {
            final String originalLocation = CPText.getString(RestorePanel.class.getSimpleName() + ".locationSelection.original");
            this.detailDestinationValue.setText(originalLocation);
        }
        this.detailDestinationValue.setFont(CPFont.SMALL);
        this.detailDestinationValue.setForeground(CPColor.FADED_TEXT);
        this.detailRestoreFileName = this.detailForm.createLabel();
        this.detailRestoreFile = this.detailForm.createCustomText();
        this.detailRestoreFile.setTrim(SWTUtil.TextTrim.MIDDLE);
        this.detailErrorName = this.detailForm.createLabel();
        this.detailErrorValue = this.detailForm.createLabel();

        this.detailForm.layout(this.detailDestinationValue).fill(true, false);
        this.detailForm.layout(this.detailRestoreFile).fill(true, false);
        this.detailForm.layout(this.detailErrorValue).fill(true, false);

        // On Mac the name label is shifted down a little
        final int nameTopAdjustment = !SystemProperties.isOs(Os.Macintosh) ? 0 : 6;

        // The name is vertically centred on the icon, plus the Mac offset, and its width of 137
        // pixels is the same width getTrimmedName and the file list trim against.
        this.form.layout(this.name).after(this.icon).top(new FormAttachment(this.icon, nameTopAdjustment, SWT.CENTER)).size(137, -1);
        // The right side is chained from the edge inward: removeButton sits at the right edge,
        // controlButton attaches 5 pixels left of it, and the progress bar stretches from the name
        // to 5 pixels left of controlButton.
        this.form.layout(this.progress).after(this.name).right(new FormAttachment(this.controlButton, -5, SWT.LEFT));
        this.form.layout(removeButton).spacing(2, 0).rightEdge(this.progress);
        this.form.layout(this.controlButton).spacing(2, 0).right(new FormAttachment(removeButton, -5, SWT.LEFT))
                .top(new FormAttachment(removeButton, 0, SWT.CENTER));
        this.form.layout(this.statusLine).spacing(0, 2).below(this.progress);
        this.form.layout(this.files).spacing(0, 2).below(this.name);
        this.form.layout(this.expandButton).spacing(2, 0).after(this.statusLine);
        // The detail grid sits below the status line and stretches to the right and bottom edges,
        // so including or excluding it grows or shrinks the whole row.
        this.form.layout(this.detailForm.getComposite()).spacing(0, 5).below(this.statusLine).rightEdge().bottomEdge();

        new CPGridLayoutDataBuilder(this.detailTodoName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailTodoValue).fill(true, false);
        new CPGridLayoutDataBuilder(this.detailRestoreFileName).align(SWT.DEFAULT, SWT.TOP);
        new CPGridLayoutDataBuilder(this.detailRestoreFile).fill(true, false);

        // The detail starts collapsed, so the first refreshDetail calls made by the updates below
        // return early until the user expands it.
        showDetail(false);

        // Each update runs once so the widgets show the current state before observation begins.
        // The target update comes first and sets the icon and name; the job update sets progress,
        // skins and status; the stats update sets the button's enabled state.
        handleModelUpdate(job.getTarget());
        handleModelUpdate(this.job);
        handleModelUpdate(this.backupStats);

        this.job.addObserver(this);
        this.backupStats.addObserver(this);
        this.job.getTarget().addObserver(this);
    }

    // ===========================================================================
    // Methods
    // ===========================================================================

    /**
     * Show/hide detail information
     */
    private void toggleDetail() {
        // The next state is the opposite of the detail composite's current visibility. The redraw
        // shows the new expand-button skin, and the parent is laid out again because the row's
        // height changes.
        showDetail(!this.detailForm.getComposite().isVisible());
        this.expandButton.redraw();
        this.form.getComposite().layoutParent();
    }

    /**
     * Update appearance based on current detail visibility
     * 
     * @param show
     *        true for expanded, false for collapsed
     */
    private void showDetail(final boolean show) {
        // When expanding, refreshDetail runs so the rows show current values, since refreshDetail
        // does nothing while the detail is hidden.
        this.form.layout(this.detailForm.getComposite()).include(show);

        if (show) {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
            refreshDetail();
        } else {
            this.expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }

        this.form.getComposite().layoutParent();
    }

    /**
     * Returns true if the string has a value and is not "null"
     * 
     * @param str
     * @return
     */
    private boolean hasValue(final String str) {
        // Rejects whatever LangUtils.hasValue rejects and also the literal text null in any letter
        // case.
        return LangUtils.hasValue(str) && !"null".equalsIgnoreCase(str);
    }

    /**
     * Return the ID of the restore job shown by this component
     * 
     * @return long
     */
    public long getRestoreId() {
        return this.job.getId();
    }

    /**
     * Update the computer icon to match the job and connection state
     */
    private void refreshIcon() {
        // Completed takes priority over connection, so a finished job keeps the complete icon even
        // when its target is offline. The image is replaced only when the chosen name differs from
        // the cached iconName.
        String lIconName = null;
        if (this.job.isCompleted()) {
            lIconName = "computer_dot_green_complete";
        } else if (this.job.getTarget().isConnected()) {
            lIconName = "computer_dot_green";
        } else {
            lIconName = "computer_dot_gray";
        }
        if (!lIconName.equals(this.iconName)) {
            this.icon.setImage(CPImage.getImage(lIconName));
            this.iconName = lIconName;
        }
    }

    @Override
    public void handleModelUpdate(final ComputerModel model) {
        refreshIcon();
        // The connection state feeds isAvailable, so a target change can enable or disable the
        // control button.
        this.controlButton.setEnabled(isAvailable());

        final String fullName = getFullName();
        final String nameTrimmed = getTrimmedName();

        // The label text and tooltip are touched only when the trimmed name changed. The tooltip
        // carries the full name only when trimming shortened it.
        if (!nameTrimmed.equals(this.name.getText())) {
            this.name.setText(nameTrimmed);
            if (!fullName.equals(nameTrimmed)) {
                this.name.setToolTipText(fullName);
            } else {
                this.name.setToolTipText(null);
            }
        }
    }

    private String getFullName() {
        final String targetFullName = this.job.getTarget().getDisplayName();
        // A job whose source is this computer uses the name.thisComputer text with the target name
        // only; otherwise the text takes both target and source names.
        if (this.job.getSource().isSelf()) {
            return getString("name.thisComputer", targetFullName);
        } else {
            final String sourceFullName = this.job.getSource().getDisplayName();
            return getString("name", targetFullName, sourceFullName);
        }
    }

    private String getTrimmedName() {
        final String targetFullName = this.job.getTarget().getDisplayName();

        final String labelName = this.job.getSource().isSelf() ? "name.thisComputer" : "name";

        String targetTrimmed;
        String sourceTrimmed = null;
        int fromWidthInPixels = 0;
        // Removing single-digit placeholders such as {0} and {1} leaves only the text around the
        // names. Its pixel width is subtracted from 137 to get the room left for the names
        // themselves.
        final String from = getString(labelName).replaceAll("\\{\\d\\}", "");
        fromWidthInPixels = this.gc.textExtent(from).x;
        if (this.job.getSource().isSelf()) {
            // Trim the target
            final int nameWidthInPixels = 137 - fromWidthInPixels;
            targetTrimmed = SWTUtil.trim(this, targetFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
        } else {
            final String sourceFullName = this.job.getSource().getDisplayName();
            // The free width is split evenly, and any share the smaller name does not use goes to
            // the other name. For example, with 37 pixels of text the split is 50 each; with a
            // 30-pixel target and an 80-pixel source the width becomes 50 + 20 = 70. The target
            // fits whole and the source is trimmed to 70, using 100 pixels in total.
            int nameWidthInPixels = (137 - fromWidthInPixels) / 2;

            final int targetNameWidth = this.gc.textExtent(targetFullName).x;
            final int sourceNameWidth = this.gc.textExtent(sourceFullName).x;

            // Add any extra allocated space to the larger name
            final int smallestName = Math.min(targetNameWidth, sourceNameWidth);
            if (smallestName < nameWidthInPixels) {
                nameWidthInPixels = nameWidthInPixels + (nameWidthInPixels - smallestName);
            }

            targetTrimmed = SWTUtil.trim(this, targetFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
            sourceTrimmed = SWTUtil.trim(this, sourceFullName, nameWidthInPixels, SWTUtil.TextTrim.RIGHT);
        }
        // sourceTrimmed stays null for the this-computer text, which has no placeholder for it.
        return getString(labelName, targetTrimmed, sourceTrimmed);
    }

    @Override
    public void handleModelUpdate(final BackupStatsModel model) {
        // Backup readiness and validation both feed isAvailable, so any stats change can enable or
        // disable the control button and change the not-ready status text.
        this.controlButton.setEnabled(isAvailable());
        refreshStatusLineText();
    }

    @Override
    public void handleModelUpdate(final RestoreJobModel model) {
        refreshIcon();
        // The ratio is truncated to a whole percent, so 0.456 becomes 45. The bar is updated only
        // when the percent changes.
        final int ratio = (int) (this.job.getCompletionRatio() * 100);
        final int currentRatio = this.progress.getPercentComplete();
        if (ratio != currentRatio) {
            this.progress.setPercentComplete(ratio);
        }

        if (!LangUtils.equals(this.wasRestoring, this.job.isRestoring())) {
            String progressSking = "progress_inactive";
            String buttonSkin = "button_play";
            if (this.job.isRestoring()) {
                progressSking = "progress_active";
                buttonSkin = "button_pause";
            }
            this.progress.setSkin(CPImage.getProgressSkin(progressSking));
            this.controlButton.setSkin(CPImage.getButtonSkin(buttonSkin));
            // Re-evaluated here because a job that starts restoring is always available, even if
            // the target or backup would otherwise disable the button.
            this.controlButton.setEnabled(isAvailable());
            this.wasRestoring = this.job.isRestoring();
        }

        refreshStatusLineText();

        // A completed job collapses its detail through showDetail. Otherwise refreshDetail updates
        // the rows, or returns at once if they are hidden.
        if (this.job.isCompleted()) {
            showDetail(SHOWALL);
        } else {
            refreshDetail();
        }

        layout(true, true);
    }

    /**
     * The checks are ordered. A restoring job is always available so the user can still pause it,
     * even if the target drops or the backup stops being ready. Otherwise a completed job, a
     * disconnected target, a backup that is not ready or a backup being validated each disable the
     * control button.
     */
    private boolean isAvailable() {
        if (this.job.isRestoring()) {
            return true;
        }
        if (this.job.isCompleted()) {
            return false;
        }
        if (!this.job.getTarget().isConnected()) {
            return false;
        }
        if (!this.backupStats.isBackupReady()) {
            return false;
        }
        if (this.backupStats.isValidating()) {
            return false;
        }
        return true;
    }

    private void refreshStatusLineText() {
        final RestoreStats stats = this.job.getStats();

        String statusLineText = "";

        // The status line is put back into the layout on every refresh before any branch sets its
        // text.
        this.form.layout(this.statusLine).include(true);

        if (LangUtils.hasValue(this.overridingStatusText)) {
            this.statusLine.setText(this.overridingStatusText);
            this.expandButton.setVisible(false);
            return;
        }

        this.expandButton.setVisible(true);
        this.statusLine.setForeground(CPColor.FADED_TEXT);

        // Branch priority: completed, then backup not ready with a known code, then stopped, then
        // running with a valid receive rate (time remaining), then running without one.
        if (this.job.isCompleted()) {
            if (LangUtils.hasValue(this.job.getRestorePath())) {
                final String restorePath = FileUtils.getAbbreviatedPath(this.job.getRestorePath());
                statusLineText = this.form.getString("status.complete", restorePath);
            } else {
                final String originalLocation = CPText.getString(RestorePanel.class.getSimpleName() + ".locationSelection.original");
                statusLineText = this.form.getString("status.complete", originalLocation);
            }
            // Without a restore path the link has no click handler, so the anchor tags are removed
            // and the completed text reads as plain, non-clickable text.
            if (!LangUtils.hasValue(this.cmd)) {
                statusLineText = statusLineText.replaceAll("<a>", "");
                statusLineText = statusLineText.replaceAll("</a>", "");
            }
        } else if (!this.backupStats.isBackupReady() && this.backupStats.getBackupNotReadyCode() != null) {
            final BackupNotReadyCode nrc = this.backupStats.getBackupNotReadyCode();
            final String why = this.form.getString("status." + BackupNotReadyCode.class.getSimpleName() + "." + nrc.toString());
            statusLineText = this.form.getString("status.notReady", why);
        } else if (!this.job.isRestoring()) {
            statusLineText = this.form.getString("status.stopped");
        } else if (CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
            // The estimate is multiplied by 1000 into the milliseconds getElapsedTimeString takes,
            // so 12.5 becomes 12500. The cast truncates any fraction of a millisecond.
            final long remainingMillis = (long) (stats.getEstimatedTimeRemainingToReceive() * 1000);
            final String remaining = CPText.getElapsedTimeString(remainingMillis);
            statusLineText = this.form.getString("status.remaining", remaining);
        } else {
            statusLineText = this.form.getString("status.running");
        }

        this.statusLine.setText(statusLineText);
    }

    private void refreshDetail() {

        // Nothing below runs while the detail is hidden, so collapsed rows keep old values until
        // showDetail(true) refreshes them.
        final RestoreStats stats = this.job.getStats();

        if (!this.detailForm.getComposite().isVisible()) {
            return;
        }

        final boolean restoring = this.job.isRestoring();

        // To Do
        this.detailForm.layout(this.detailTodoName).include(SHOWALL || !this.job.isCompleted());
        this.detailForm.layout(this.detailTodoValue).include(SHOWALL || !this.job.isCompleted());
        final String detailTodoNameString = this.detailForm.getString("todo");

        // Clamped at zero so a restored count above the planned count shows nothing left instead
        // of a negative number. For example, 100 planned and 105 restored shows 0 files.
        final long todoFiles = Math.max(0, this.job.getNumFilesToRestore() - this.job.getNumFilesRestored());
        final String todoFilesString = CPText.getPlural("file", todoFiles).toLowerCase();
        final long todoSize = Math.max(0, this.job.getNumBytesToRestore() - this.job.getNumBytesRestored());
        final String todoSizeString = Formatter.getFileSizeString(todoSize);
        final String detailTodoValueString = this.detailForm.getString("backupSize", todoFilesString, todoSizeString);

        this.detailTodoName.setText(detailTodoNameString);
        this.detailTodoValue.setText(detailTodoValueString);

        // Completed
        final long completedFiles = this.job.getNumFilesRestored();
        final String completedFilesString = CPText.getPlural("file", completedFiles).toLowerCase();
        final long completedSize = this.job.getNumBytesRestored();
        final String completedSizeString = Formatter.getFileSizeString(completedSize);

        final String detailCompletedValueString;

        // The transfer rate is added to the completed line only while the job is restoring and the
        // rate passes CPRule.isRateValid; otherwise the plain size text is used.
        if (restoring && CPRule.isRateValid(stats.getReceiveRateInBytesPerSec())) {
            final String rate = CPFormatter.getFileSizeStringAsBits(stats.getReceiveRateInBytesPerSec());
            detailCompletedValueString = this.detailForm.getString("backupSize.active", completedFilesString, completedSizeString,
                    rate);
        } else {
            detailCompletedValueString = this.detailForm.getString("backupSize", completedFilesString, completedSizeString);
        }

        this.detailCompletedValue.setText(detailCompletedValueString);

        // File being restored
        this.detailForm.layout(this.detailRestoreFileName).include(SHOWALL || restoring);
        this.detailForm.layout(this.detailRestoreFile).include(SHOWALL || restoring);
        // The current-file row is filled only while restoring, matching its include test. The
        // per-file percent is appended only when some of that file has arrived, and the value
        // stays empty when stats report no current file.
        if (restoring) {
            final String detailRestoreFileNameString = this.detailForm.getString("receiving");
            String detailRestoreFileValueString = "";
            if (stats.getCurrentFile() != null) {
                detailRestoreFileValueString = CPFormatter.getPath(stats.getCurrentFile().getSafePath());
                if (stats.getCurrentFileCompletionRatio() > 0) {
                    detailRestoreFileValueString = detailRestoreFileValueString + " (" + CPFormatter.getPercent(stats.getCurrentFileCompletionRatio()) + ")";
                }
            }
            this.detailRestoreFileName.setText(detailRestoreFileNameString);
            this.detailRestoreFile.setText(detailRestoreFileValueString);
        }

        // Errors
        final boolean showErrors = restoring && (SHOWALL || stats.getProblemCount() > 0);
        this.detailForm.layout(this.detailErrorName).include(showErrors);
        this.detailForm.layout(this.detailErrorValue).include(showErrors);
        if (showErrors) {
            final long errorFiles = stats.getProblemCount();
            final String detailErrorNameString = this.detailForm.getString("errors");
            final String errorFilesString = CPText.getPlural("file", errorFiles).toLowerCase();
            final String detailErrorValueString = this.detailForm.getString("errors.value", errorFilesString);
            this.detailErrorName.setText(detailErrorNameString);
            this.detailErrorValue.setText(detailErrorValueString);
        }

        layout(true, true);
    }

    // ===========================================================================
    // Listeners
    // ===========================================================================
    public void addListener(final IListener listener) {
        // Registers the listener only for ControlRestoreEvent, the one event type this component
        // sends through sendEvent.
        addListener(listener, Event.ControlRestoreEvent.class);
    }

}
