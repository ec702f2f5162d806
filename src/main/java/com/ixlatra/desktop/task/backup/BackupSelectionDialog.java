/*
 * Lets the user pick which files and folders a backup set includes, using a checkbox tree that is
 * filtered, auto-expanded and auto-checked from the set's current paths. The constructor snapshots
 * the model's path set twice: one copy stays fixed for comparison and the other collects each
 * check change. Tree events update the working copy, warn when something previously selected is
 * being dropped, and enable the submit button only while the two copies differ. On submit the
 * paths are either written straight into the model or sent to the service as a full config update,
 * and the dialog closes once the response carries no errors.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.CPDialog;
import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.io.path.PathSet;
import com.renrilin.os.CommonFolders;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.tree.ITreeFilter;
import com.renrilin.utils.DeltaList;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

public class BackupSelectionDialog extends CPDialog implements FormEvent.Listener, BackupSelectionTreeViewer.Event.Listener,
        ITreeFilter<BackupSelectionTreeNode>, IModelObserver {
    private static final Logger log = Logger.getLogger(BackupSelectionDialog.class
                                                               .getName());

    private static final int WIDTH = 650;
    private final boolean saveConfig;
    private final BackupSetConfigModel config;
    private boolean hidden = false;
    /**
     * Working copy of the path set; each checkbox change is added here and compared against the
     * snapshot.
     */
    private final PathSet newBackupPaths;
    /**
     * Snapshot taken at construction; it decides whether anything changed and whether the model
     * was edited elsewhere.
     */
    private final PathSet originalPathSet;
    /**
     * Paths still waiting to be found and checked as tree children load; entries are removed once
     * matched, and auto-selection stops when none remain.
     */
    private Collection<Path> autoSelectionPaths = null;
    private CPGridFormBuilder form = null;
    private BackupSelectionTreeViewer treeViewer = null;
    private Button hiddenButton;

    private SubmitForm submitForm;
    protected final UIMessageReceiverProxy responseProxy;

    private class ChangeFileSelectionDialog {

    }

    public BackupSelectionDialog(Shell parent, BackupSetConfigModel config, boolean saveConfig) {
        // modal, titled, bordered and resizable dialog style
        super(parent, null, 67632);
        this.saveConfig = saveConfig;
        this.config = config;
        // The observer is removed again in the dispose listener set up in createControls.
        this.config.addObserver(this);
        this.originalPathSet = this.config.getPathSet().getValue().clone();
        this.newBackupPaths = this.originalPathSet.clone();

        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        setText(CPText.getString("Settings.Backup.Selection.title"));
    }

    @Override
    public void createControls(AppComposite app) {
        final BackupSelectionDialog self = this;

        form = new CPGridFormBuilder(app);
        form.layout().columns(2);

        // Paths excluded by the set's selection rules are dropped so they are never auto-checked.
        autoSelectionPaths = newBackupPaths.getAllPaths();

        final PathSelectionRules rules = config.getPathSelectionRules();
        final Iterator<Path> iter = autoSelectionPaths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();
            if (rules.isExcluded(path)) {
                iter.remove();
            }
        }
        // With nothing left to find, one unselected path under the user home is added. Its
        // ancestors then get expanded as children load, and if it appears it is checked with its
        // selected flag, false.
        if (autoSelectionPaths.isEmpty()) {
            Path path = new Path(CommonFolders.getUserHome() + "/" + "expand", true);
            path.setSelected(false);
            autoSelectionPaths.add(path);
        }

        treeViewer = new BackupSelectionTreeViewer(app, config);
        treeViewer.setLabelProvider(new BackupSelectionTreeLabelProvider());
        treeViewer.setFilter(this);
        treeViewer.addEventListener(this);

        // the hidden files checkbox
        hiddenButton = form.createCheckbox();
        hiddenButton.setBackground(getShell().getBackground());
        hiddenButton.setText(getString("Settings.Backup.Selection.showHidden"));
        hiddenButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The flag is read by isIncluded, so the tree is refiltered and then resorted to
                // show or hide hidden entries.
                self.hidden = self.hiddenButton.getSelection();
                self.treeViewer.filter();

                self.treeViewer.sort();
            }
        });

        // the button form (Update/Cancel)
        String buttonName = saveConfig ? "button.save" : "button.ok";
        submitForm = new SubmitForm(form.getComposite(), buttonName, SubmitForm.CancelMode.CANCEL);
        submitForm.setEnabled(false); // disable updates till something is selected/unselected
        submitForm.addListeners(this);

        form.layout(submitForm).fill(true, false).span(2);

        // set the viewer as fill and in two columns
        form.layout(treeViewer).fill(true, true).span(2);

        // If our window gets disposed, stop listening to events
        app.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                config.removeObserver(self);
            }
        });
    }

    @Override
    public Point getDefaultSize() {
        final Rectangle displayArea = getParent().getClientArea();
        // Width is fixed and height is the parent's client height less 50; for example a
        // 900-pixel-high parent gives 650 by 850.
        return new Point(WIDTH, displayArea.height - 50);
    }

    public void handleEvent(BackupSelectionTreeViewer.Event.TreeCheckEvent e) {

        // update the paths
        final BackupSelectionTreeNode node = (BackupSelectionTreeNode) e.getSource();
        final Path path = node.getPath();
        path.setSelected(e.isChecked());
        // A fresh Path built from the compare path and directory flag, carrying the new selection,
        // is what goes into the working set.
        final Path copy = new Path(path.getComparePath(), path.isDirectory());
        copy.setSelected(path.isSelected());
        newBackupPaths.addPath(copy);

        boolean removalExists = false;
        // Both lists of the delta are scanned, because a deselection can appear as either a
        // removal or an addition. Either way it counts only if the path was selected originally
        // and is not selected now.
        final DeltaList<Path> deltaList = newBackupPaths.buildDeltaList(originalPathSet);
        final List<Path> removals = deltaList.getRemovals();
        for (Path removal : removals) {
            if (isRemovedPath(removal)) {
                removalExists = true;
                break;
            }
        }
        if (!removalExists) {
            final List<Path> additions = deltaList.getAdditions();
            for (Path addition : additions) {
                if (isRemovedPath(addition)) {
                    removalExists = true;
                    break;
                }
            }
        }

        if (!removalExists) {
            submitForm.reset();
        } else {
            submitForm.showWarning("Settings.Backup.Selection.removeWarning");
        }

        if (log.isLoggable(Level.FINER)) {
            log.finer("AddPath - " + copy + " -- " + newBackupPaths);
        }
        // Unchecking a path and checking it again leaves the sets matching, which disables the
        // button again.
        submitForm.setEnabled(isModified());
    }

    private boolean isRemovedPath(Path path) {
        // True for a path that the snapshot selects but the working set no longer selects; a
        // warning is shown for such paths.
        final boolean current = newBackupPaths.isSelected(path);
        final boolean previous = originalPathSet.isSelected(path);
        return !current && previous;

    }

    public boolean isModified() {
        boolean equal = true;
        final PathSet oldPathSet = originalPathSet;
        if (newBackupPaths == null) {
            return oldPathSet == null ? true : false;
        } else {
            // The dialog is modified exactly when the working set no longer matches the snapshot.
            equal = newBackupPaths.matches(oldPathSet);
        }
        return equal ? false : true;
    }

    @Override
    public boolean isIncluded(BackupSelectionTreeNode node) {
        if (node.getPath() == null || node.getPath().getParentPath() == null) {
            // no filter for loading node or root placeholder
            return true;
        }

        // filter out /Volumes (Mac OS) for in selection window
        final Path file = node.getPath();
        if (file.getComparePath().equalsIgnoreCase("/Volumes/")) {
            return false;
        }

        // a selected node is always shown unless its parent is already checked
        final boolean parentSelected = node.getParent() == null ? false : node.getParent().isChecked();
        final boolean selected = (node.isChecked() || node.getPath().isSelected()) && !parentSelected;
        if (selected) {
            return true;
        }

        // handle hidden files (hidden files are not ignored by the system, so check as a special case)
        final boolean hidden = node.getRemotePath().isSelectionCode(PathSelectionRules.SelectedCode.EXCLUDED_HIDDEN);
        if (hidden) {
            return false;
        }

        // filter hidden files unless the user chose to show them
        if (!this.hidden) {
            final boolean lHidden = node.getRemotePath().isHidden();
            if (lHidden) {
                return false;
            }
        }

        return true;
    }

    /**
     * Child paths added automatically check based on the list of checked paths (and the list is decremented; i.e. when
     * the list is empty, stop auto checking newly added children).
     */
    public synchronized void handleEvent(BackupSelectionTreeViewer.Event.ChildrenAddedTreeEvent e) {
        final BackupSelectionTreeNode addedNode = e.getNode();
        // Runs only while auto-selection paths remain and the loaded node has children.
        if (!LangUtils.hasElements(autoSelectionPaths) || !addedNode.isChildren()) {
            return; // no event required
        }
        assert addedNode.isChildrenLoaded();

        final List<BackupSelectionTreeNode> children = addedNode.getChildren();
        final int count = children.size();
        for (int i = 0; i < count; i++) {
            final BackupSelectionTreeNode child = children.get(i);
            final Path addedPath = child.getPath();
            if (addedPath == null)
                continue;
            // Each child is compared with every pending path. An exact compare-path match checks
            // the child with that path's selected flag. A pending path that starts with a
            // directory child's compare path marks that child for expansion, for example child
            // /Users/a/ when /Users/a/Docs/ is pending.
            final String prefix = treeViewer.getClass().getSimpleName() + ".autoSelect()  ";
            boolean parent = false;
            // Matches are collected and removed after the inner loop, because removing inside the
            // for-each over autoSelectionPaths would throw ConcurrentModificationException.
            final List<Path> removals = new ArrayList<Path>();
            for (Path selPath : autoSelectionPaths) {
                // check this node if one of the selected paths matches
                final boolean equal = selPath.getComparePath().equals(addedPath.getComparePath());
                parent = parent
                        || ((!equal && (selPath.getComparePath().startsWith(addedPath.getComparePath()) && addedPath
                                .isDirectory())));
                if (equal) {
                    treeViewer.setNodeChecked(child, selPath.isSelected());

                    // remove path from the list (when empty, stop auto selecting)
                    removals.add(selPath);

                    if (log.isLoggable(Level.FINE))
                        log.fine(prefix + selPath.getComparePath() + ", DONE, check=" + selPath.isSelected());
                }
            }

            if (parent) {
                child.setExpanded(true);
                // Without an event item the child is at the top level, so the tree's own item at
                // the same index is used. Loading its children fires this handler again one level
                // deeper.
                final TreeItem item = (e.getItem() != null) ? e.getItem().getItem(i) : treeViewer.getTree().getItem(i);
                treeViewer.getChildrenPaths(item, child);

                if (log.isLoggable(Level.FINE))
                    log.fine(prefix + child.getComparePath() + "  (expand)");
            }

            // now propagate the removals
            for (Path path : removals) {
                autoSelectionPaths.remove(path);
            }
        }
    }

    public void handleModelUpdate(BackupSetConfigModel model) {
        // the pathSet has been modified
        final PathSetConfigItem configPathSet = config.getPathSet();
        // The model changed elsewhere, or was changed by save() itself, and no longer matches the
        // snapshot, so the dialog closes rather than edit stale data.
        if (configPathSet == null || !configPathSet.getValue().matches(originalPathSet)) {
            // pessimistically close the dialog
            close();
        }
    }

    public void handleEvent(FormEvent.SubmitEvent event) {
        this.save();
    }

    public void handleEvent(FormEvent.ModifyEvent event) {
        submitForm.setEnabled(isModified());
    }

    public void handleEvent(FormEvent.CancelEvent event) {
        close();
    }

    public void save() {
        // Without changes there is nothing to send. Without saveConfig the in-memory model is
        // updated and observers are notified, with no service call.
        if (!isModified()) {
            close();
            return;
        }
        if (!saveConfig) {
            config.getSet().backupPaths.pathSet.setValue(newBackupPaths);
            config.notifyUpdate();
            close();
            return;
        }

        submitForm.setLoading();
        // The whole service config is cloned, and only this set's paths are replaced before it is
        // sent. If the set's id is no longer present, the dialog closes without saving.
        final ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        final BackupSetConfig set = sc.serviceBackup.backup.backupSets.get(config.getId());
        if (set == null) {
            close();
            return;
        }
        set.backupPaths.pathSet.setValue(newBackupPaths);
        // The reply arrives on the UI thread through responseProxy as receiveMessage.
        Services.getInstance().updateConfig(sc, responseProxy);
    }

    public void receiveMessage(UpdateConfigResponseMessage msg) {
        // showErrors closes the dialog when there are no errors, before the returned config is
        // applied to ConfigModel.
        showErrors(msg.getErrors());
        if (msg.isSuccess()) {
            ConfigModel.getInstance().setConfig(msg.getConfigXml());
        }

    }

    @Override
    public void showErrors(Collection<CPErrors.Error> errors) {
        submitForm.showErrors(errors);
        if (errors.isEmpty()) {
            close();
        }
    }

}
