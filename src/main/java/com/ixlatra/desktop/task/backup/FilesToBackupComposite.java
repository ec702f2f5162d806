/*
 * Shows the paths selected for one backup set as rows with an icon, a name, a file count and a
 * size, plus a total line and a button that opens the selection dialog. When no rows exist, a help
 * link that opens the same dialog replaces the rows and the total. The composite observes the
 * BackupSetConfigModel, rebuilding rows when the set id or its path set changes, and the set's
 * ScanStatsModel, pushing scan results into each row and the total. Each BackupPathRow owns its
 * widgets in the shared paths form and swaps an animated progress label with its count and size
 * columns while its path is being scanned.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.ixlatra.desktop.actions.ShowSettingsBackupSelectionDialogAction;
import com.ixlatra.desktop.components.EllipsesLabel;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.ScanStatsModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * A list of paths to back up. This gets updated as the scan occurs.
 */
public class FilesToBackupComposite extends AppComposite implements IModelObserver {
    /**
     * Source of the set id, path set and selection rules that decide which rows exist.
     */
    private final BackupSetConfigModel config;

    /**
     * Scan model currently observed; replaced when the set id changes, and the old one is
     * unobserved first.
     */
    private ScanStatsModel scanStats;

    /**
     * Laid out again after content changes, but only while this composite is visible.
     */
    private final DestinationParent layoutParent;

    private final GridFormBuilder form; // the main form

    private final GridFormBuilder totalForm;//the total for the set

    private final GridFormBuilder footerForm;

    /**
     * Id of the set the rows were built for; null until the first rebuild.
     */
    private Long currentBackupSetId;

    /**
     * Path set captured when the rows were built, and the baseline passed to matches() to detect
     * path changes.
     */
    private PathSet currentPathSet;

    private final List<BackupPathRow> rows = new ArrayList<BackupPathRow>(); // the path rows

    private final GridFormBuilder pathsForm; // the paths form that holds the rows

    private final Label totalSize;

    private final Button changeButton;

    private final Link helpLink;

    /**
     * Scan snapshot from the previous update, kept to tell when the current scan path has moved
     * on.
     */
    private ScanStats lastScanStats;

    public FilesToBackupComposite(AppComposite parent, DestinationParent layoutParent, BackupSetConfigModel conf) {
        super(parent, null, 0);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setBackground(CPColor.BACKGROUND);
        final FilesToBackupComposite self = this;
        this.layoutParent = layoutParent;
        this.config = conf;
        // Registered before any widget exists, and handleModelUpdate(config) at the end of the
        // constructor reads the widgets, so it must stay the last step.
        this.config.addObserver(this);

        this.form = new CPGridFormBuilder(this);

        //paths
        this.pathsForm = this.form.createForm(5);
        this.pathsForm.getComposite().setBackground(CPColor._CommonColor.WHITE);

        // Shared by the help link and the change button. It runs the dialog synchronously, then
        // sends a ModifyEvent sourced from the button so form listeners learn the selection may
        // have changed, then relays out.
        SelectionListener selectionListener = new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
            }

            public void widgetSelected(SelectionEvent e) {
                // The second argument is true when the layout parent sits inside a BackupPanel.
                ActionManager.runSynch(new ShowSettingsBackupSelectionDialogAction(self.config, layoutParent
                        .getParent() instanceof BackupPanel));
                self.sendEvent(new FormEvent.ModifyEvent(self.changeButton));
                self.layoutControls();
            }
        };

        //The Help
        helpLink = this.form.createLink("Backup.Set.Destinations.status.noFiles");
        helpLink.addSelectionListener(selectionListener);

        //The Footer
        this.footerForm = this.form.createForm(2);
        this.footerForm.getComposite().setBackground(CPColor._CommonColor.WHITE);
        this.changeButton = this.footerForm.createButton();
        changeButton.addSelectionListener(selectionListener);

        //The total
        totalForm = this.footerForm.createForm(1);
        totalForm.getComposite().setBackground(CPColor._CommonColor.WHITE);
        // Starts empty and is filled by the first scan update.
        this.totalSize = totalForm.createLabel("", SWT.RIGHT);
        this.totalSize.setFont(CPFont.FILES_TOTAL);
        this.footerForm.layout(totalForm).align(SWT.RIGHT, SWT.CENTER);

        // Builds the initial rows and picks help-link or rows visibility.
        handleModelUpdate(this.config);
        layoutControls();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The button is disabled explicitly along with the composite itself.
        changeButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void addFormListeners(FormEvent.Listener... listeners) {
        for (FormEvent.Listener listener : listeners) {
            // Listeners are registered for FormEvent, so they receive the ModifyEvent sent after
            // the dialog closes.
            this.addListener(listener.getListener(), FormEvent.class);
        }
    }

    @Override
    public void layoutControls() {
        form.layout().compact();
        // Four columns hold icon, name, files and size; a row's progress label spans two columns,
        // standing in for files and size while scanning.
        pathsForm.layout().compact().spacing(5, 1).columns(4);
        form.layout(pathsForm).fill(true, false);
        form.layout(totalForm).fill(true, false);
        totalForm.layout().compact();
        totalForm.layout(totalSize).fill(true, false);
        form.layout(footerForm).fill(true, false);
        // Non-Mac platforms get 5 extra pixels, so the button indent is 20 there and 15 on Mac.
        int moreMargin = SystemProperties.isOs(Os.Macintosh) ? 0 : 5;
        footerForm.layout().compact().margin(0, 5, 0, 0);
        footerForm.layout(changeButton).indentX(15 + moreMargin);
        if (isVisible()) {
            this.getParent().layout(true, true);
            this.layoutParent.layout();
        }
    }

    public void handleModelUpdate(ScanStatsModel model) {
        // Ignores updates for other sets, since every ScanStatsModel instance may call this
        // observer.
        if (!this.config.hasSet() || model.getBackupSetId() != this.config.getId()) {
            return;
        }
        BackupSetsConfigMap sets = ConfigModel.getInstance().getConfig().serviceBackup.backup.backupSets;
        BackupSetConfig set = sets.get(config.getId());
        // The set no longer exists in the config, so rows are blanked and the total hidden.
        if (set == null) {
            for (BackupPathRow row : this.rows) {
                row.clear();
            }
            this.totalForm.layout(totalSize).visible(false);
            return;
        }

        for (BackupPathRow row : this.rows) {
            row.refreshFromModel(model);
        }
        int files = model.getTotalFiles();
        long size = model.getTotalSize();
        String filesText = CPText.getPlural("file", files);
        String sizeText = CPFormatter.getFileSizeString(size);
        String totalText = getString("FilesToBackUp.total", filesText, sizeText);
        SWTUtil.setText(this.totalSize, totalText);
        // The total appears when either part is non-zero, e.g. 3 files of 0 bytes still shows.
        boolean visible = (files > 0 || size > 0);
        this.totalForm.layout(totalSize).visible(visible);
        // During a scan a full relayout happens only when the current scan path changes, e.g. from
        // one folder to the next, not on every progress tick.
        if (model.isScanning() && model.getCurScanPath() != null) {
            if (lastScanStats == null || lastScanStats.getCurScanPath() == null
                    || !lastScanStats.getCurScanPath().getPath().equals(model.getCurScanPath().getPath())) {
                layout(true, true);
            }
        }
        lastScanStats = model.getScanStats();
        // Once no scan is running, every update relays out so final counts fit their columns.
        if (!model.isScanning()) {
            layout(true, true);
        }
    }

    public void handleModelUpdate(BackupSetConfigModel model) {
        // Rows are rebuilt when there is no set, nothing was built yet, the set id differs, or the
        // path set no longer matches the captured one.
        if (!model.hasSet() || currentPathSet == null || currentBackupSetId == null
                || model.getId() != currentBackupSetId
                || !currentPathSet.matches(model.getSet().backupPaths.pathSet.getValue())) {
            // The paths changed
            if (currentBackupSetId != null && model.getId() != currentBackupSetId) {
                // Observation moves to the new set's model; the old one is unobserved only when
                // its id is positive.
                if (currentBackupSetId > 0) {
                    ConfigModel.getInstance().getBackupSet(currentBackupSetId).removeObserver(this);
                }
                ConfigModel.getInstance().getBackupSet(model.getId()).addObserver(this);
            }

            this.currentBackupSetId = model.getId();
            disposeChildren();
            createChildren();
        } else {
            // Same set and paths: only the lock state and display names can differ, so rows are
            // kept. The change button's visibility is updated only in this branch.
            boolean pathsLocked = model.getPathSet().isLocked();
            footerForm.layout(changeButton).visible(!pathsLocked);
            for (BackupPathRow row : this.rows) {
                row.updateName();
            }
        }
        if (model.hasSet()) {
            // Switches to the scan model for the new set id and refreshes totals from it at once.
            if (scanStats == null || scanStats.getBackupSetId() != model.getId()) {
                if (scanStats != null) {
                    scanStats.removeObserver(this);
                }
                scanStats = ScanStatsModel.getInstance(model.getId());
                scanStats.addObserver(this);
            }
            handleModelUpdate(scanStats);
        }
        // An empty row list shows the help link instead of the rows and total, and the button
        // reads as select rather than change.
        form.layout(pathsForm).include(!rows.isEmpty());
        form.layout(totalForm).include(!rows.isEmpty());
        form.layout(helpLink).include(rows.isEmpty());
        String btnTextName = rows.isEmpty() ? "button.select" : "button.changing";
        String btnText = CPText.getString(btnTextName);
        changeButton.setText(btnText);
        // When hidden, only this composite lays out, avoiding a parent relayout.
        if (this.isVisible()) {
            this.layoutParent.layout();
        } else {
            this.layout();
        }
    }

    private void createChildren() {
        // Without a path set nothing is built and currentPathSet keeps its previous value.
        if (config.getPathSet() == null) {
            return;
        }
        PathSelectionRules rules = config.getPathSelectionRules();
        // A clone serves as the baseline for later matches() checks.
        this.currentPathSet = config.getPathSet().getValue().clone();
        if (currentPathSet != null) {
            ScanStatsModel scanStats = ScanStatsModel.getInstance(config.getId());
            for (Path path : this.currentPathSet.getAllPaths()) {
                // Only paths the selection rules mark as selected get a row; all rows share the
                // set's scan model.
                if (rules.isSelected(path)) {
                    BackupPathRow row = new BackupPathRow(pathsForm, path, scanStats);
                    rows.add(row);
                }
            }
        }
    }

    private void disposeChildren() {
        // Disposes each row's widgets, then empties the list so createChildren starts fresh.
        if (!rows.isEmpty()) {
            for (BackupPathRow row : rows) {
                row.dispose();
            }
            rows.clear();
        }
    }

    /**
     * A single path row
     */
    public class BackupPathRow implements IModelObserver {

        private final Path path;

        private final GridFormBuilder form;

        private final Label icon;

        private final Link name;

        private final Label files;

        private final Label size;

        private final EllipsesLabel progress;

        /**
         * Null until the first setScanning call, so that call always applies the layout.
         */
        private Boolean scanning;

        /**
         * The compare path, set only when the service is local; when null, the name is plain text
         * with no click action.
         */
        private final String cmd;

        /**
         * Cached with alias so the icon is replaced only when the scan reports a different kind of
         * path.
         */
        private boolean directory;

        private boolean alias;

        public BackupPathRow(GridFormBuilder lForm, Path path, ScanStatsModel scanStats) {
            this.form = lForm;
            this.path = path;
            // get the icon and size label. We set the height and align the image top
            this.cmd = SystemModel.getInstance().isServiceLocal() ? this.path.getComparePath() : null;
            this.icon = form.createLabel();
            this.directory = path.isDirectory();
            this.alias = (path instanceof RemotePath) ? ((RemotePath) path).isAlias() : false;
            Image img = FileUtils.getIcon(path);
            icon.setImage(img);
            // The icon column is fixed to the image width and top-aligned with multi-line names.
            form.layout(icon).size(img.getBounds().width, -1).align(-1, SWT.TOP);

            this.name = form.createLink();
            form.layout(this.name).align(-1, SWT.TOP).fill(true, false);

            // file info
            this.files = form.createLabel();
            form.layout(this.files).align(SWT.RIGHT, SWT.TOP);
            this.size = form.createLabel();
            form.layout(this.size).align(SWT.RIGHT, SWT.TOP);

            // progress
            this.progress = new EllipsesLabel(form.getComposite());
            this.progress.setText("FilesToBackUp.progress");
            form.layout(progress).align(SWT.RIGHT, SWT.TOP).span(2);
            // Progress stays excluded until this row's path becomes the current scan path.
            form.layout(progress).include(false);

            if (LangUtils.hasValue(this.cmd)) {
                this.name.addSelectionListener(new SelectionListener() {
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }

                    public void widgetSelected(SelectionEvent e) {
                        ActionManager.run(new LaunchFileBrowserAction(cmd));
                    }
                });
            }

            // Fills counts from any scan data already present before the first update arrives.
            refreshFromModel(scanStats);
            updateName();
        }

        public void dispose() {
            // The name link serves as the marker for all five widgets, which are disposed
            // together.
            if (!isDisposed()) {
                icon.dispose();
                name.dispose();
                files.dispose();
                size.dispose();
                progress.dispose();
            }
        }

        public boolean isDisposed() {
            return name.isDisposed();
        }

        public void updateName() {
            if (isDisposed()) {
                return;
            }
            boolean showFullPath = ConfigModel.getInstance().getConfig().serviceUI.showFullFilePath.getValue();
            String pathName = FilesToBackupComposite.this.config.getDisplayName(path, showFullPath);
            if (LangUtils.hasValue(this.cmd)) {
                // Anchor markup makes the name a clickable link that opens the file browser on
                // cmd.
                SWTUtil.setText(this.name, "<a>" + pathName + "</a>");
            } else {
                SWTUtil.setText(this.name, pathName);
            }
        }

        public void clear() {
            if (isDisposed()) {
                return;
            }
            SWTUtil.setText(this.files, "");
            SWTUtil.setText(this.size, "");
            form.layout(this.progress).include(false);
            // Files and size stay included but invisible, so the row keeps its column space while
            // blank.
            form.layout(this.files).include(true).visible(false);
            form.layout(this.size).include(true).visible(false);
        }

        private void refreshFromModel(ScanStatsModel ss) {
            if (isDisposed()) {
                // A disposed row stops observing the scan model.
                ss.removeObserver(this);
                return;
            }
            if (ss.isEmpty()) {
                clear();
                return;
            }
            ScanPath currentScanPath = ss.getCurScanPath();
            ScanPath scanPath = ss.getScanPath(path.getSafePath());
            // A path with no scan entry yet keeps whatever the row already shows.
            if (scanPath == null) {
                return;
            }
            if (directory != scanPath.isDirectory() || alias != scanPath.isAlias()) {
                directory = scanPath.isDirectory();
                alias = scanPath.isAlias();
                Image img = FileUtils.getIcon(scanPath.getPath(), scanPath.isDirectory(), scanPath.isAlias());
                icon.setImage(img);
            }
            // Reference comparison: the row counts as scanning only when its entry is the exact
            // object the model reports as current.
            boolean s = currentScanPath == scanPath;
            // Already scanning the same path: returning keeps the progress animation from
            // restarting on every update.
            if (isScanning() && s) {// do nothing
                return;
            }
            setScanning(s);
            if (isScanning()) {
                progress.start();
            } else {
                progress.stop();
                // After a scan a missing path shows an error message in the size column; a found
                // one shows a plural file count and a formatted size. Unscanned paths show blanks.
                if (scanPath.isScanned()) {
                    if (scanPath.isMissing()) {
                        SWTUtil.setText(this.files, "");
                        String txt = form.getString("FilesToBackUp.missing");
                        SWTUtil.setText(this.size, txt);
                        size.setForeground(CPColor.ERROR_TEXT);
                    } else {
                        String filesText = CPText.getPlural("file", scanPath.getTotalFiles());
                        SWTUtil.setText(this.files, filesText);
                        String sizeText = CPFormatter.getFileSizeString(scanPath.getTotalSize());
                        SWTUtil.setText(this.size, sizeText);
                        size.setForeground(CPColor._CommonColor.BLACK);
                    }
                } else {
                    SWTUtil.setText(this.files, "");
                    SWTUtil.setText(this.size, "");
                }
            }
        }

        private boolean isScanning() {
            // A null state counts as not scanning.
            return (this.scanning != null && this.scanning);
        }

        private void setScanning(boolean s) {
            // Skips repeat calls with the same value, so the include flags change only on a real
            // transition.
            if (this.scanning != null && s == this.scanning) {
                return;
            }
            this.scanning = s;
            form.layout(this.progress).include(s);
            form.layout(this.files).include(!s);
            form.layout(this.size).include(!s);
        }
    }
}
