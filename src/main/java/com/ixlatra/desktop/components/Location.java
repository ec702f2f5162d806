/*
 * Shows a remote directory path with a browse button and, while a copy job is assigned, swaps the
 * button for a progress area with a bar, a stop button, a status line and a collapsible grid of
 * remaining and completed work. setJob is the single refresh path: the constructor, setFile and
 * the UI refresh handler all call it, so visibility, progress and detail text are always
 * re-derived from the current job. Cancelling a job and changing location are not done here but
 * published as events to listeners added through addListeners. Path-loading events from the browse
 * dialog are forwarded outward unchanged.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.layout.CPFormBuilder;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.event.IListener;
import com.renrilin.io.CopyJob;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.MessageBox;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.widgets.Label;

/**
 * Form component that behaves like a FileLink (to show the currently selected directory) but also provides an
 * affordance (the button) for opening a new location.
 */
public class Location extends AppComposite implements RemoteDirectoryDialog.Event.Listener {

    private static final Logger log = Logger.getLogger(Location.class.getName());

    /**
     * Location chosen through setFile; it is shown in the link only while no job is active,
     * because an active job's first destination replaces it.
     */
    private String file;
    /**
     * Current copy job; null means the progress area is excluded and the browse button is visible.
     */
    private CopyJob job;
    private final CPGridFormBuilder form;
    private final CPFormBuilder topForm;
    private final FileLink location;
    private final ImageButton locationButton;
    private final CPFormBuilder progressForm;
    private final ProgressBar progress;
    private final ImageButton pauseButton;
    private final Label statusLine;
    private final ImageButton expandButton;
    private final GridFormBuilder detailForm;
    private final Label detailTodoName;
    private final Label detailTodoValue;
    private final Label detailCompletedName;
    private final Label detailCompletedValue;

    public Location(AppComposite parent) {
        // The component id is the parent's id with ".location" appended, and the browse dialog id
        // extends it again with ".browse".
        super(parent, parent.getId() + ".location", SWT.NONE);
        // Captured so the anonymous listeners below can reach this component's fields and getters.
        final Location self = this;

        this.form = new CPGridFormBuilder(this);
        form.layout().compact();

        topForm = new CPFormBuilder(form.createChild());
        form.layout(topForm).fill(true, false);
        topForm.layout().compact();
        location = topForm.createFileLink();
        locationButton = topForm.createImageButton(CPImage.getButtonSkin("button_browse"));
        locationButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // getFile yields null when the link is empty, and the dialog then starts with no
                // preselected path.
                RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(self.getShell(), self.getId() + ".browse", 
                        self.getFile());
                dialog.addListener(self.getListener());
                dialog.open();
                // Read right after open returns; the dialog's cancel handler leaves it null, so a
                // cancel changes nothing.
                final String selectedDirectory = dialog.getResult();
                if (selectedDirectory != null) {
                    self.setFile(selectedDirectory);
                    // A synthetic SWT event whose widget is the file link is wrapped and sent as a
                    // modify event, so listeners added through addFormListeners see a browsed path
                    // as though it were edited.
                    final org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
                    e.widget = self.location;
                    final TypedEvent te = new TypedEvent(e);
                    topForm.sendModifyEvent(te);
                }
            }
        });

        // The link fills the row to the left of the button, with its top 5 pixels below the
        // button's top.
        topForm.layout(location).leftEdge().top(new FormAttachment(locationButton, 5, SWT.TOP)).extend(
                locationButton);
        topForm.layout(locationButton).rightEdge();

        // Second row of the outer grid; setJob includes it only while a job exists.
        progressForm = new CPFormBuilder(form.createChild());
        progressForm.layout().compact();
        form.layout(progressForm).fill(true, false);

        progress = progressForm.createProgress(CPImage.getProgressSkin("progress_inactive"));

        pauseButton = progressForm.createImageButton("button_stop");
        // The button does not stop anything itself: it publishes a cancel request carrying the job
        // id and does nothing when there is no job.
        pauseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (job != null) {
                    sendEvent(new Event.CancelCopyJobEvent(self, job.getId()));
                }
            }
        });

        statusLine = progressForm.createLabel();
        statusLine.setForeground(CPColor.FADED_TEXT);
        statusLine.setFont(CPFont.SMALL);

        expandButton = progressForm.createImageButton("button_detailsLess");
        expandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                toggleDetail();
            }
        });

        // Three-column detail grid: each name label takes one column and each value spans the
        // other two.
        AppComposite c = progressForm.createChild("detail");
        detailForm = new CPGridFormBuilder(c);
        detailForm.layout().compact().spacing(5, 5).columns(3);
        detailForm.setFont(CPFont.SMALL);
        detailForm.setColor(CPColor.FADED_TEXT);

        detailTodoName = detailForm.createLabel();
        detailTodoValue = detailForm.createLabel();
        detailCompletedName = detailForm.createLabel();
        detailCompletedValue = detailForm.createLabel();

        // layout
        progressForm.layout(progress).leftEdge().right(new FormAttachment(pauseButton, -5, SWT.LEFT));
        progressForm.layout(pauseButton).spacing(0, 2).rightEdge(progress);
        progressForm.layout(statusLine).spacing(0, 2).below(progress);

        progressForm.layout(expandButton).spacing(4, 0).after(statusLine);

        progressForm.layout(detailForm.getComposite()).spacing(0, 5).below(statusLine).rightEdge().bottomEdge();
        detailForm.layout(detailTodoValue).fill(true, false).span(2);
        detailForm.layout(detailCompletedValue).fill(true, false).span(2);

        // Starts collapsed, and setJob(null) runs the no-job branch so the progress row is hidden
        // and the browse button shown.
        showDetail(false);
        scheduleRefresh(60000);
        setJob(null);
    }

    /**
     * Flips the detail grid based on its current visibility, then lays out the parent because the
     * component's height changes.
     */
    private void toggleDetail() {
        showDetail(!detailForm.getComposite().isVisible());
        layoutParent();
    }

    /**
     * Excluding the grid from layout collapses its space; the "More" skin marks the expanded state
     * and "Less" the collapsed one.
     */
    private void showDetail(boolean show) {
        progressForm.layout(detailForm.getComposite()).include(show);
        if (show) {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsMore"));
        } else {
            expandButton.setSkin(CPImage.getButtonSkin("button_detailsLess"));
        }
    }

    @Override
    public void handleEvent(UIRefreshEvent event) {
        if (job != null) {
            setJob(job);
            layout(true, true);
        }
    }

    /**
     * Reads the link rather than the file field, so while a job runs this returns the job's
     * destination; an empty link becomes null.
     */
    public String getFile() {
        if (LangUtils.hasValue(location.getFile())) {
            return location.getFile();
        }
        return null;
    }

    public void setFile(String file) {
        // Re-applying the current job makes the link show the new value only if no job is active.
        this.file = file;
        setJob(job);
    }

    public CopyJob getJob() {
        return job;
    }

    /**
     * Rules: a canceled job is ignored when none is current, a canceled job equal to the current
     * one clears it, and anything else replaces it. Example: with job A current, passing A after
     * it is canceled sets job to null, hides progress and restores the stored file in the link.
     */
    public void setJob(CopyJob job) {
        if (this.job == null && job != null && job.isCanceled()) {
            return;
        }
        // Kept so done and error transitions can be detected at the end; when the same instance is
        // passed again, as from the refresh handler, both refer to one object and no transition is
        // seen.
        final CopyJob prevJob = this.job;
        if (job != null && job.isCanceled() && job.equals(this.job)) {
            this.job = null;
        } else {
            this.job = job;
        }
        if (log.isLoggable(Level.FINEST)) {
            log.finest("" + this.job);
        }

        final boolean show = isJob();
        this.form.layout(progressForm).include(show);
        // The browse button is hidden whenever the progress row is shown, so no new location can
        // be picked mid-copy.
        this.topForm.layout(locationButton).visible(!show);
        if (show) {
            assert this.job != null;
            assert !this.job.isCanceled();
            // Update progress
            final List<CopyJob.CopyTask> tasks = job.getTasks();
            assert !tasks.isEmpty();
            String destination = tasks.get(0).getDestination();
            location.setFile(destination);
            // Completed over total bytes, e.g. 2 MiB of 10 MiB gives 0.2.
            final double ratio = getRatio();
            progress.setPercentComplete(ratio);
            if (this.job.isRunning()) {
                progress.setSkin(CPImage.getProgressSkin("progress_active"));
            } else {
                progress.setSkin(CPImage.getProgressSkin("progress_inactive"));
            }

            refreshStatus();

            // Remaining work is total minus completed: 10 files with 2 done leaves 8 files.
            int files = this.job.getTotalNumFiles() - this.job.getCompletedNumFiles();
            String filesString = CPText.getPlural("file", files).toLowerCase();
            long size = this.job.getTotalNumBytes() - this.job.getCompletedNumBytes();
            String sizeString = Formatter.getFileSizeString(size);
            String label = detailForm.getString("todo");
            double rate = this.job.getRateInBytesPerSec();

            detailTodoName.setText(label);
            // The transfer rate is shown only while the job runs and CPRule accepts the rate;
            // otherwise the text without a rate is used.
            if (this.job.isRunning() && CPRule.isRateValid(rate)) {
                String rateString = CPFormatter.getFileSizeStringAsBits(rate);
                String value = detailForm.getString("backupSize.active", filesString, sizeString, rateString);
                detailTodoValue.setText(value);
            } else {
                String value = detailForm.getString("backupSize", filesString, sizeString);
                detailTodoValue.setText(value);
            }
            files = this.job.getCompletedNumFiles();
            filesString = CPText.getPlural("file", files).toLowerCase();
            size = this.job.getCompletedNumBytes();
            sizeString = Formatter.getFileSizeString(size);
            label = detailForm.getString("completed");
            final String value = detailForm.getString("backupSize", filesString, sizeString);
            detailCompletedName.setText(label);
            detailCompletedValue.setText(value);

            // Handle completed task
            if (this.job.isDone() && !this.job.isError()) {
                // Go ahead and cancel the job, it has completed without error.
                sendEvent(new Event.CancelCopyJobEvent(this, job.getId()));
            }
        } else {
            // Only the stored file is shown here, and the link is rewritten only when its text
            // differs from it.
            this.job = null;
            if (LangUtils.compare(location.getFile(), file, true) != 0) {
                location.setFile(file);
            }
        }

        // The parent is laid out because including or excluding the progress row changes this
        // component's height.
        getParent().layout(true, true);
        // Both jobs must be non-null, so the first assignment of a job never prompts.
        if (job != null && prevJob != null) {
            final boolean changed = job.isDone() != prevJob.isDone()
                || job.isError() != prevJob.isError();
            // Prompts only when the job has just turned done-with-error and its first error is
            // FILE_NOT_FOUND. The job is cancelled whatever the answer; YES also requests changing
            // the location to the first task's destination.
            if (changed && job.isDone() && job.isError()
                && job.getFirstError().equals(CopyJob.Error.FILE_NOT_FOUND)) {
                final String title = getString("ignoreMissingSource.title");
                final String msg = getString("ignoreMissingSource.message");
                final CPMessageBox mb = new CPMessageBox(getShell());
                mb.setTitle(title).setMessage(msg).setButtonStyle(MessageBox.ButtonStyle.YESNO).setReverse(true);
                mb.open();
                final MessageBox.ButtonId result = mb.getResult();
                sendEvent(new Event.CancelCopyJobEvent(this, job.getId()));
                if (result == MessageBox.ButtonId.YES) {
                    String destination = job.getTasks().get(0).getDestination();
                    sendEvent(new Event.ConfirmChangeLocationEvent(this, destination));
                }
            }
        }
    }

    /**
     * Returns 0 without a job or when CPRule rejects the rate, which makes refreshStatus show the
     * inactive text instead of a remaining time.
     */
    private long getDuration() {
        if (job == null) {
            return 0;
        }

        double rate = job.getRateInBytesPerSec();
        if (!CPRule.isRateValid(rate)) {
            return 0;
        }
        return job.getDurationInMillis();
    }

    /**
     * Returns 0 without a job or when the total is 0, so there is no division by zero.
     */
    private double getRatio() {
        if (job == null) {
            return 0;
        }
        if (job.getTotalNumBytes() == 0) {
            return 0;
        }
        double ratio = (double) job.getCompletedNumBytes() / (double) job.getTotalNumBytes();
        return ratio;
    }

    
    /**
     * Needs a non-null job; it is called only from setJob's branch where a job is shown.
     */
    private void refreshStatus() {
        String sts = "";
        if (job.isDone() && job.isError()) {
            statusLine.setForeground(CPColor.SEVERE_RED);
            // The error text is looked up under "CopyJob.Error." followed by the enum constant's
            // name.
            String msg = progressForm.getString("CopyJob.Error." + job.getFirstError().name());
            sts = progressForm.getString("status.error", msg);
        }  else {
            statusLine.setForeground(CPColor.FADED_TEXT);
            long duration = getDuration();
            if (duration > 0) {
                String durationString = CPText.getElapsedTimeString(getDuration());
                sts = progressForm.getString("status.remaining", durationString); 
            } else {
                sts = progressForm.getString("status.inactive");
            } 
        }
        statusLine.setText(sts);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        locationButton.setEnabled(enabled);
    }

    /**
     * These listeners also receive the synthetic modify event sent after a browse selection.
     */
    public void addFormListeners(FormEvent.Listener... listeners) {
        this.topForm.addListeners(listeners);
    }

    public boolean isJob() {
        return job != null;
    }

    /**
     * True only for a finished job that ended in error.
     */
    public boolean isJobError() {
        return isJob() && job.isDone() && job.isError();
    }

    @Override
    public void handleEvent(RemoteDirectoryDialog.Event.LoadPathEvent event) {
        sendEvent(event);
    }

    @Override
    public void handleEvent(RemoteDirectoryDialog.Event.CreateFolderEvent event) {
        sendEvent(event);
    }

    /**
     * Event types this component publishes, with the listener interface that handles them.
     */
    public static interface Event {

        public static class RequestCopyJobEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -2809098167100298519L;
            private final long jobId;

            public RequestCopyJobEvent(Object source, long jobId) {
                super(source);
                this.jobId = jobId;
            }

            public long getJobId() {
                return this.jobId;
            }
        }

        public static class CancelCopyJobEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 60518062394442836L;
            private final long jobId;

            public CancelCopyJobEvent(Object source, long jobId) {
                super(source);
                this.jobId = jobId;
            }

            public long getJobId() {
                return this.jobId;
            }
        }

        public static class ConfirmChangeLocationEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -4212820208314873301L;

            final String location;

            public ConfirmChangeLocationEvent(Object source, String location) {
                super(source);
                this.location = location;
            }

            /**
             * @return the location
             */
            public String getLocation() {
                return location;
            }

        }

        /**
         * Handlers for the four event types addListeners registers.
         */
        public static interface Listener {

            public void handleEvent(Event.CancelCopyJobEvent event);

            public void handleEvent(Event.ConfirmChangeLocationEvent event);

            public void handleEvent(RemoteDirectoryDialog.Event.LoadPathEvent event);

            public void handleEvent(RemoteDirectoryDialog.Event.CreateFolderEvent event);
        }
    }

    @Override
    public void addListeners(IListener... listeners) {
        for (IListener l : listeners) {
            addListener(l, Event.CancelCopyJobEvent.class, Event.ConfirmChangeLocationEvent.class, 
                    RemoteDirectoryDialog.Event.LoadPathEvent.class, RemoteDirectoryDialog.Event.CreateFolderEvent.class);
        }
    }

    /**
     * Demo with 2 of 10 MiB and 2 of 10 files completed, giving a 20% bar and 8 files remaining.
     */
    public static void main(String[] args) {
        final AppComposite app = AppComposite.createApp("BackupDestinationPanel.UserDestinationForm");

        final CopyJob job = new CopyJob(new CopyJob.CopyTask(System.getProperty("user.home"), System.getProperty("java.io.tmpdir")));
        job.setTotalNumBytes(10 * 1024 * 1024);
        job.setTotalNumFiles(10);
        job.incrementCompletedNumBytes(2 * 1024 * 1024);
        job.incrementCompletedNumFiles(2);

        Location loc = new Location(app);
        loc.setJob(job);

        new CPGridFormBuilder(app).layout(loc).fill(true, false);

        app.getShell().setSize(400, 300);
        app.run();
    }

}
