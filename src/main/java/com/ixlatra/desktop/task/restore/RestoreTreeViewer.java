/*
 * Shows a backup's file versions in a checkable tree so the user can choose what to restore and
 * see running totals of the choice. reload, search and onLoadChildren send asynchronous requests
 * through Services. The replies come back to the handleEvent overloads, which drop replies for
 * another source or target, report error codes, decrypt secure sets with the panel's private key
 * and attach child nodes. Check changes update restorePathSet (whole paths, each marked selected
 * or deselected) and versionExceptions (one chosen version per file). syncSizeCacheWithPathSet
 * then requests or cancels FileContents so calculateFileContentsTotals can feed the panel's count
 * label; sourceId and targetId must both be at least 1 before any request is sent.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.ui.message.ABackupQueryMessage;
import com.ixlatra.service.ui.message.ASecureFileVersionsResultMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.RestorePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.tree.CheckboxTreeViewer;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class RestoreTreeViewer extends CheckboxTreeViewer<RestoreTreeNode> {
    private static final Logger log = Logger.getLogger(RestoreTreeViewer.class.getName());

    protected final UIMessageReceiverProxy responseProxy;
    /**
     * Identify the backup being browsed; isClear treats either below 1 as "nothing loaded", and
     * isEventForUs compares replies against them.
     */
    private long sourceId;
    private long targetId;
    /**
     * Sent with every children, search and contents query; reload does nothing when these two and
     * both ids are unchanged.
     */
    private long versionTimestamp;
    private boolean includeDeleted;

    /**
     * True after clear and reload; onFinishAddingChildren sets it false once a level has more than
     * one child or holds a non-directory, and from then on nothing is expanded automatically.
     */
    private boolean autoExpanding = true;
    /**
     * Maps file ids of loaded or auto-expanded entries to their items, so an asynchronous children
     * or versions reply can find the item it belongs under; the root id is never looked up here
     * (see getParentItem).
     */
    private final Map<FileId, TreeItem> treeItems = new HashMap<FileId, TreeItem>();
    /**
     * Paths whose check state the user changed, each carrying its selected flag; deselected
     * entries are kept so their contents can be subtracted from a selected ancestor in the totals.
     */
    private final PathSet restorePathSet = new PathSet();
    /**
     * Keyed by the parent file's id, so each file holds at most one checked version; each entry is
     * restored as its own group at that version's timestamp.
     */
    private final Map<FileId, RestoreTreeNode> versionExceptions = new HashMap<FileId, RestoreTreeNode>();
    /**
     * FileContents per selected path id; an entry that is not done stands for a request still in
     * flight, which lets the code avoid sending duplicates and cancel what is no longer needed.
     */
    private final Map<FileId, FileContents> sizeCache = new HashMap<FileId, FileContents>();
    private final RestorePanel restorePanel;

    /**
     * Totals for the panel's count label; done stays true only if every path in restorePathSet has
     * finished contents.
     */
    public static class FileTotals {
        int dirs;
        int files;
        long bytes;
        boolean done = true; // true if all file contents have completed
    }

    /**
     * Builds the name, size and last-backed-up columns with per-OS widths, sorts by name ascending
     * and subscribes to the five result message types that the handleEvent overloads accept.
     */
    public RestoreTreeViewer(final AppComposite parent, final RestorePanel panel) {
        super(parent, null);
        responseProxy = new UIMessageReceiverProxy(this, parent.getDisplay());

        restorePanel = panel;

        setLabelProvider(new RestoreTreeLabelProvider(panel));
        setSorter(new RestoreTreeSorter());

        String name;
        name = getString("RestoreFileTreeViewer.name");
        final TreeColumn nameColumn = addColumn(name, getColumnSize(RestoreTreeSorter.Column.NAME), true,
            RestoreTreeSorter.Column.NAME, SWT.LEFT);
        name = getString("RestoreFileTreeViewer.size");
        final TreeColumn sizeColumn = addColumn(name, getColumnSize(RestoreTreeSorter.Column.SIZE), true,
            RestoreTreeSorter.Column.SIZE, SWT.RIGHT);
        name = getString("RestoreFileTreeViewer.lastBackedUp");
        final TreeColumn lastBackedUpColumn = addColumn(name, getColumnSize(RestoreTreeSorter.Column.LAST_BACKED_UP), true,
            RestoreTreeSorter.Column.LAST_BACKED_UP, SWT.LEFT);
        getTree().setHeaderVisible(true);
        getTree().setSortColumn(nameColumn);
        getTree().setSortDirection(SWT.UP);

        // on Windows the name column is resized to fill the remaining width
        if (SystemProperties.isOs(Os.Windows)) {
            getTree().addControlListener(new ControlAdapter() {
                @Override
                public void controlResized(final ControlEvent e) {
                    final Tree tree = getTree();
                    final Rectangle area = parent.getClientArea();
                    final Point treeSize = tree.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                    final ScrollBar vBar = tree.getVerticalBar();
                    final int trimWidth = tree.computeTrim(0, 0, 0, 0).width;
                    final int scrollBarWidth = vBar.getSize().x;
                    int width = area.width - trimWidth - scrollBarWidth;
                    if (treeSize.y > area.height + tree.getHeaderHeight()) {
                        // The vertical scrollbar is visible
                        final Point vBarSize = vBar.getSize();
                        width -= vBarSize.x;
                    }
                    final int nameWidth = width - sizeColumn.getWidth() - lastBackedUpColumn.getWidth();
                    nameColumn.setWidth(nameWidth);
                }
            });
        }

        Services.getInstance().addListener(getListener(), SearchFileVersionsResultMessage.class,
            GetChildrenFileVersionsResultMessage.class, GetAllVersionsResultMessage.class, GetFileContentsResultMessage.class,
            AddRestoreResponseMessage.class);
    }

    /**
     * Fixed pixel widths per OS; a column not listed gets 0.
     */
    private static int getColumnSize(final RestoreTreeSorter.Column column) {
        final Os os = SystemProperties.getOs();

        if (column.equals(RestoreTreeSorter.Column.NAME)) {
            if (os.equals(Os.Macintosh)) {
                return 205;
            } else if (os.equals(Os.Linux)) {
                return 300;
            } else {
                return 280;
            }
        } else if (column.equals(RestoreTreeSorter.Column.SIZE)) {
            if (os.equals(Os.Linux)) {
                return 65;
            } else {
                return 55;
            }
        } else if (column.equals(RestoreTreeSorter.Column.LAST_BACKED_UP)) {
            return 122;
        }
        return 0;
    }

    /**
     * Setting both ids to -1 makes isClear true, which turns syncSizeCacheWithPathSet,
     * calculateFileContentsTotals and cancelAllIncompleteFileContentJobs into no-ops until the
     * next reload.
     */
    public void clear() {
        log.info(this.getClass().getSimpleName() + " CLEARED!");
        autoExpanding = true;
        sourceId = -1;
        targetId = -1;
        restorePathSet.clear();
        versionExceptions.clear();
        sizeCache.clear();

        // A null item stands for the faux root stored by createRoot; unchecking from it cascades
        // through every loaded node.
        final RestoreTreeNode root = getNode(null);
        checkNodes(root, false);
        refreshChecks();
    }

    public boolean isClear() {
        return (sourceId < 1 || targetId < 1);
    }

    /**
     * Ignores invalid ids, and also identical parameters, so the current tree and the user's
     * selection survive a repeated call.
     */
    public void reload(final long sourceId, final long targetId, final long versionTimestamp, final boolean includeDeleted) {
        if (sourceId < 1 || targetId < 1) {
            return;
        }
        if (sourceId == this.sourceId && targetId == this.targetId && versionTimestamp == this.versionTimestamp
            && includeDeleted == this.includeDeleted) {
            // DO NOTHING
            return;
        }
        this.autoExpanding = true;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.versionTimestamp = versionTimestamp;
        this.includeDeleted = includeDeleted;
        restorePathSet.clear();
        versionExceptions.clear();
        sizeCache.clear();

        // Rebuilding the root discards all items; treeItems is not cleared here, but replies are
        // looked up only for ids recorded again after this point.
        createRoot(false);

        // Seed the tree
        if (restorePanel.isArchiveAvailable()) {
            getChildren(FileId.ROOT_ID, null); // get all versioned files/folders
        } else {
            final List<RestoreTreeNode> children = new ArrayList<RestoreTreeNode>();
            addChildren(null, children, null, 0);
        }
    }

    /**
     * Adds one group for all checked and unchecked paths at the tree's timestamp, then one
     * single-path group per version exception at that version's own timestamp. The exception path
     * is built by the parent file version for the chosen version.
     */
    public void addRestoreGroups(final RestoreJob job) {
        job.addRestoreGroup(restorePathSet, versionTimestamp);

        for (final FileId exceptionFileId : versionExceptions.keySet()) {
            final RestoreTreeNode exceptionNode = versionExceptions.get(exceptionFileId);
            final RestorePath path = exceptionNode.getParent().getFileVersion().getRestorePath(exceptionNode.getVersion());
            final PathSet exceptionPathSet = new PathSet();
            exceptionPathSet.addPath(path);
            job.addRestoreGroup(exceptionPathSet, exceptionNode.getVersion().getTimestamp());
        }
    }

    /**
     * Asks for one batch of children; batchNextFileId is null for the first batch, and the reply's
     * continuation id is handed to addChildren so later batches come back through onLoadChildren.
     */
    private void getChildren(final FileId id, final FileId batchNextFileId) {
        assert !isClear();
        final int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        Services.getInstance().getChildrenFileVersions(sourceId, targetId, id, versionTimestamp, includeDeleted, batchNextFileId,
            batchSize);
    }

    /**
     * Order matters: filter by ids, stop on a query error, then decrypt; a null set means the
     * error has already been shown or no keys are loaded yet.
     */
    public void handleEvent(final GetChildrenFileVersionsResultMessage msg) {
        if (!isEventForUs(msg)) {
            return;
        }

        if (checkForQueryError(msg.getBackupQueryData())) {
            return;
        }

        final FileVersionSet fileVersionSet = decryptSet(msg);
        if (fileVersionSet == null) {
            return;
        }

        // find the parent this is about
        final FileId parentId = msg.getBackupQueryData().getFileId();
        final TreeItem parentItem = getParentItem(parentId);
        // The parent item was disposed (for example by a rebuild), so the stale mapping is dropped
        // along with the reply.
        if (parentItem != null && parentItem.isDisposed()) {
            assert false;
            treeItems.remove(parentId);
            return;
        }
        final RestoreTreeNode parentNode = getNode(parentItem);

        // Add the fileVersionSet
        final List<FileVersion> fileVersions = fileVersionSet.getFileVersions();
        final List<RestoreTreeNode> nodeChildren = new ArrayList<RestoreTreeNode>(fileVersions.size());

        for (final FileVersion fv : fileVersions) {
            final RestoreTreeNode newNode = new RestoreTreeNode(parentNode, fv);
            nodeChildren.add(newNode);
        }

        addChildren(parentItem, nodeChildren, msg.getBatchNextFileId(), null);
    }

    /**
     * Versions are requested all at once, with no batch id.
     */
    private void getVersions(final FileId id) {
        assert !isClear();
        Services.getInstance().getAllVersions(sourceId, targetId, id);
    }

    /**
     * Version sets arrive unencrypted and are used directly; each version becomes a child of the
     * file's node.
     */
    public void handleEvent(final GetAllVersionsResultMessage msg) {
        if (!isEventForUs(msg)) {
            return;
        }

        if (checkForQueryError(msg.getBackupQueryData())) {
            return;
        }

        final VersionSet versionSet = msg.getVersionSet();

        // find the parent this is about
        final FileId parentId = msg.getBackupQueryData().getFileId();
        final TreeItem parentItem = getParentItem(parentId);
        final RestoreTreeNode parentNode = getNode(parentItem);

        // Add the version set
        final List<Version> versions = versionSet.getVersions();
        final List<RestoreTreeNode> nodeChildren = new ArrayList<RestoreTreeNode>(versions.size());

        for (final Version v : versions) {
            final RestoreTreeNode newNode = new RestoreTreeNode(parentNode, v);
            nodeChildren.add(newNode);
        }

        addChildren(parentItem, nodeChildren);
    }

    /**
     * Builds a case-insensitive "contains" regex; for "report" the pattern is "(?i).*report.*".
     * The text is inserted as is, so any regex characters in it keep their regex meaning. Without
     * a private key for the panel's backup nothing changes and no request is sent.
     */
    public void search(final String search) {
        assert !isClear();
        final String pattern = "(?i).*" + search + ".*";
        final DataKey key = restorePanel.getPrivateKey(restorePanel.getBackupId());
        if (key == null) {
            return;
        }

        // Replaces the tree with a root whose only child is the SEARCH node, under which the
        // results are attached.
        createRoot(true); // search

        final int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        Services.getInstance().searchFileVersions(sourceId, targetId, pattern, versionTimestamp, includeDeleted, key.array(),
            null, batchSize);
    }

    /**
     * Like search, it rebuilds the root first, so the tree then holds only the batch starting at
     * batchNextFileId, and paths selected from earlier results are dropped from restorePathSet.
     */
    protected void searchNextBatch(final String search, final FileId batchNextFileId) {
        assert !isClear();
        final String pattern = "(?i).*" + search + ".*";
        final DataKey key = restorePanel.getPrivateKey(restorePanel.getBackupId());

        createRoot(true); // search

        final int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        Services.getInstance().searchFileVersions(sourceId, targetId, pattern, versionTimestamp, includeDeleted, key.array(),
            batchNextFileId, batchSize);
    }

    /**
     * Results always go under top-level item 0, the SEARCH node from createRoot, which is marked
     * done before its children are added.
     */
    public void handleEvent(final SearchFileVersionsResultMessage msg) {
        if (!isEventForUs(msg)) {
            return;
        }

        if (checkForQueryError(msg.getBackupQueryData())) {
            return;
        }

        final FileVersionSet fileVersionSet = decryptSet(msg);
        if (fileVersionSet == null) {
            return;
        }

        final TreeItem parentItem = getTree().getItem(0);
        final RestoreTreeNode parentNode = getNode(parentItem);
        parentNode.doneSearching();

        final List<FileVersion> fileVersions = fileVersionSet.getFileVersions();
        final List<RestoreTreeNode> nodeChildren = new ArrayList<RestoreTreeNode>(fileVersions.size());

        for (final FileVersion fv : fileVersions) {
            final RestoreTreeNode newNode = new RestoreTreeNode(parentNode, fv);
            nodeChildren.add(newNode);
        }

        // Add the REFINE_SEARCH node if the search is not done
        if (!msg.isDone()) {
            final RestoreTreeNode refineSearchNode = new RestoreTreeNode(parentNode,
                FileTreeNode.SpecialNode.REFINE_SEARCH);
            nodeChildren.add(refineSearchNode);
        }

        // expand the tree if we have children
        if (!nodeChildren.isEmpty()) {
            parentNode.setExpanded(true);
        }

        addChildren(parentItem, nodeChildren, null, null);
        // Clearing all items forces them to be redrawn with the SEARCH node's new state.
        getTree().clearAll(true);
    }

    private void getFileContents(final FileId id) {
        assert !isClear();
        Services.getInstance().getFileContents(sourceId, targetId, id, versionTimestamp, includeDeleted);
    }

    /**
     * Replaces the placeholder created by syncSizeCacheWithPathSet with the finished or partial
     * contents, then recomputes the label.
     */
    public void handleEvent(final GetFileContentsResultMessage event) {
        if (!isEventForUs(event)) {
            return;
        }

        if (checkForQueryError(event.getBackupQueryData())) {
            return;
        }

        final FileContents contents = event.getFileContents();
        sizeCache.put(contents.getFileId(), contents);
        updateFileContents();
    }

    /**
     * Clears restorePathSet, though not versionExceptions, and installs a new faux root held as
     * tree data. With an archive there is always exactly one top-level item; when searching, that
     * item is a SEARCH node marked as loaded, since its children come from search replies rather
     * than onLoadChildren.
     */
    private void createRoot(final boolean searching) {
        restorePathSet.clear();
        getTree().removeAll();
        final RestoreTreeNode rootNode = createRootNode();
        getTree().setData(rootNode); // faux root

        if (restorePanel.isArchiveAvailable()) {
            if (searching) {
                // Add a faux SEARCH node so we can display a special UI in the root folder node
                final RestoreTreeNode child = new RestoreTreeNode(rootNode, FileTreeNode.SpecialNode.SEARCH);
                rootNode.addChildren(Arrays.asList(new RestoreTreeNode[] { child }), 1);
                rootNode.setChildrenLoaded(true);
            }
            getTree().setItemCount(1);
        }
    }

    /**
     * Both methods look only at the first top-level item, which createRoot makes the SEARCH node
     * during a search.
     */
    public boolean isSearch() {
        if (getTree().getItemCount() > 0 && !isClear()) {
            final TreeItem item = getTree().getItem(0);
            final RestoreTreeNode node = getNode(item);
            return (node != null && node.isSearchNode());
        }
        return false;
    }

    public boolean isSearching() {
        if (getTree().getItemCount() > 0 && !isClear()) {
            final TreeItem item = getTree().getItem(0);
            final RestoreTreeNode node = getNode(item);
            return (node != null && node.isSearchNode() && node.isSearching());
        }
        return false;
    }

    /**
     * The root id maps to a null item, which addChildren and getNode take as the tree's root.
     */
    private TreeItem getParentItem(final FileId parentId) {
        if (parentId.equals(FileId.ROOT_ID)) {
            return null;
        } else {
            return treeItems.get(parentId);
        }
    }

    /**
     * Only the ids are compared, so a late reply for a different timestamp or deleted-files
     * setting with the same ids is still accepted.
     */
    private boolean isEventForUs(final ABackupQueryMessage event) {
        final boolean sourceMatch = event.getBackupQueryData().getSourceId() == sourceId;
        final boolean targetMatch = event.getBackupQueryData().getTargetId() == targetId;
        return (sourceMatch && targetMatch);
    }

    private boolean checkForQueryError(final BackupQueryData query) {
        final BackupQueryErrorCode errorCode = query.getErrorCode();
        if (errorCode != null) {
            setRestoreError(errorCode);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the error on the panel and leaves an empty root, as reload does when no archive is
     * available.
     */
    private void setRestoreError(final BackupQueryErrorCode errorCode) {
        restorePanel.setBackupQueryErrorCode(errorCode);
        createRoot(false);
        final List<RestoreTreeNode> children = new ArrayList<RestoreTreeNode>();
        addChildren(null, children, null, 0);
    }

    /**
     * Roots are seeded by reload and search instead.
     */
    @Override
    protected void onLoadRoots() {
        // no-op
    }

    /**
     * Records the item so the reply can find it; directories that are not bundles fetch their
     * child file versions (continuing from batchNextFileId), and anything else fetches its list of
     * versions.
     */
    @Override
    protected void onLoadChildren(final TreeItem parentItem, final RestoreTreeNode parentNode, final Object batchNextFileId) {
        final FileId fileId = parentNode.getFileVersion().getFileId();
        treeItems.put(fileId, parentItem);

        if (parentNode.getFileVersion().isDirectoryAndNotBundle()) {
            getChildren(fileId, (FileId) batchNextFileId);
        } else {
            getVersions(fileId);
        }
    }

    /**
     * Loading and search placeholders cannot be checked; refreshChecks puts their boxes back and
     * the redraw shows it.
     */
    @Override
    protected void onCheck(final TreeItem item) {
        final RestoreTreeNode node = getNode(item);
        if (node.isLoadingNode() || node.isSearchNode()) {
            refreshChecks();
            getTree().clearAll(true);
            return;
        }

        // Read before super.onCheck, which cascades the new state through checkNodes.
        final boolean checked = item.getChecked();
        super.onCheck(item);

        final FileVersion fileVersion = node.getFileVersion();
        final RestoreTreeNode p = node.getParent();

        if (fileVersion != null) {
            // this is a file version be selected or deselected
            final RestorePath path = fileVersion.getRestorePath();
            path.setSelected(checked);

            restorePathSet.addPath(path);
            if (log.isLoggable(Level.FINER)) {
                log.finer("add path - " + path.getComparePath());
            }

            // also blow-away exceptions
            final Iterator<RestoreTreeNode> exceptionIter = versionExceptions.values().iterator();
            while (exceptionIter.hasNext()) {
                final RestoreTreeNode n = exceptionIter.next();
                if (!n.isChecked()) {
                    exceptionIter.remove();
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("remove version - " + fileVersion.getFileId());
                    }
                }
            }
        } else {
            // this is a version
            if (node.getVersion() != null) {
                final FileId fileId = p.getFileVersion().getFileId();
                if (checked) {
                    versionExceptions.put(fileId, node);
                    if (log.isLoggable(Level.FINER)) {
                        log.finer("add version - " + fileId);
                    }
                } else {
                    final RestoreTreeNode remove = versionExceptions.remove(fileId);
                    if (remove != null) {
                        if (log.isLoggable(Level.FINER)) {
                            log.finer("remove version - " + fileId);
                        }
                    }
                }
                final RestorePath path = p.getFileVersion().getRestorePath();
                restorePathSet.removePath(path);
                if (log.isLoggable(Level.FINER)) {
                    log.finer("remove path - " + path.getComparePath());
                }
            }
        }

        if (log.isLoggable(Level.FINE)) {
            log.fine("RestoreSelection: paths=" + restorePathSet + ", versions=" + versionExceptions);
        }

        // Runs after the sets are updated so that requests and cancellations match the new
        // selection before the totals are recomputed.
        syncSizeCacheWithPathSet();

        updateFileContents();
    }

    /**
     * Cascades a check into loaded children only. Versions behave like radio buttons: checking one
     * unchecks its siblings, and checking a file checks only its first non-deleted version.
     * Example: versions sorted [v3 deleted, v2, v1] → v3 is skipped, v2 is checked, and the loop
     * stops at v1. Other kinds of children are always visited.
     */
    @Override
    protected void checkNodes(final RestoreTreeNode parent, final boolean checked) {
        if (parent.getVersion() != null && checked) {
            // a version is being check, make sure no others are checked first
            final List<RestoreTreeNode> children = parent.getParent().getChildren();
            for (final RestoreTreeNode child : children) {
                if (child != parent) { // uncheck everyone but yourself
                    child.setChecked(false);
                }
            }
        }
        if (parent.isChecked() != checked) {
            parent.setChecked(checked);
        }
        if (parent.isChildren() && parent.isChildrenLoaded()) {
            int checks = 0;
            final List<RestoreTreeNode> children = parent.getChildren();
            for (final RestoreTreeNode child : children) {
                if (child.getVersion() != null && child.getVersion().isDeleted()) {
                    // skip 'deleted' versions
                    continue;
                }
                if (child.getVersion() != null && checks > 0 && checked) {
                    // do not check more than one version (only the first) in a sorted order child list
                    // this behavior is dependent on the SORTED order of the nodes
                    break;
                }
                checkNodes(child, checked);
                checks++;
            }
        }
    }

    /**
     * Synchronize the sizeCache with the pathSet by removing or adding entries and sending out
     * the appropriate network requests for file data.
     */
    private void syncSizeCacheWithPathSet() {
        if (isClear()) {
            // DO NOTHING
            return;
        }
        // Removal is deferred to a second loop because removing from sizeCache while iterating its
        // values would throw ConcurrentModificationException.
        final List<FileId> exclude = new ArrayList<FileId>();
        // Cancel and remove requests that we no longer want.
        for (final FileContents contents : sizeCache.values()) {
            // Finished contents are kept even for paths no longer selected, so selecting them
            // again costs no new request.
            if (contents.isDone()) {
                continue;
            }
            final FileId id = contents.getFileId();
            final boolean needed = restorePathSet.exists(id);
            if (!needed) {
                Services.getInstance().fileContentsInterrupt(sourceId, targetId, id);
                if (log.isLoggable(Level.FINE)) {
                    log.fine("CANCEL FileContents for " + id);
                }
                exclude.add(id);
            }
        }
        // remove them from the cache after the cancel
        for (final FileId fileId : exclude) {
            sizeCache.remove(fileId);
        }
        // request contents for every selected path not yet in the cache
        for (final Path path : restorePathSet.getAllPaths()) {
            FileContents contents = sizeCache.get(path.getFileId());
            if (contents == null) {
                log.info("Retrieve FileContents for " + path);
                // The placeholder is stored before the request goes out, so later check changes
                // see it and do not request the same id again.
                contents = new FileContents(path.getFileId());
                sizeCache.put(path.getFileId(), contents);
                // Get the FileContents which will come back asynchronously
                // in an Event.
                getFileContents(path.getFileId());
            }
        }
    }

    private void updateFileContents() {
        final FileTotals totals = calculateFileContentsTotals();
        restorePanel.setFileCountLabel(totals);
    }

    /**
     * Adds selected paths and subtracts deselected ones: a checked folder of 10 files with an
     * unchecked subfolder of 3 gives 7. Each version exception adds one file and its source
     * length. Negative sums are clamped, so a lone deselected path of 3 files shows 0. Any missing
     * or unfinished contents clears done; version exceptions never do.
     */
    public FileTotals calculateFileContentsTotals() {
        final FileTotals totals = new FileTotals();
        if (isClear()) {
            return totals;
        }

        for (final Path path : restorePathSet.getAllPaths()) {
            final FileContents fileContents = sizeCache.get(path.getFileId());
            if (fileContents != null) {
                // some data is available
                if (path.isSelected()) {
                    totals.dirs += fileContents.getNumDirectories();
                    totals.files += fileContents.getNumFiles();
                    totals.bytes += fileContents.getSize();
                } else {
                    // the path is deselected, subtract its contents
                    totals.dirs -= fileContents.getNumDirectories();
                    totals.files -= fileContents.getNumFiles();
                    totals.bytes -= fileContents.getSize();
                }

                if (!fileContents.isDone()) {
                    // will not be done, some still not done
                    totals.done = false;
                }
            } else {
                // will not be done, one still not done
                totals.done = false;
            }
        }
        for (final RestoreTreeNode node : versionExceptions.values()) {
            totals.files++;
            totals.bytes += node.getVersion().getSourceLength();
        }
        // these values must be positive
        totals.dirs = Math.max(totals.dirs, 0);
        totals.files = Math.max(totals.files, 0);
        totals.bytes = Math.max(totals.bytes, 0);

        return totals;
    }

    @Override
    protected RestoreTreeNode createRootNode() {
        // The root is a LOADING placeholder until real children are attached.
        final RestoreTreeNode root = new RestoreTreeNode(null, FileTreeNode.SpecialNode.LOADING);
        return root;
    }

    @Override
    protected RestoreTreeNode createLoadingNode(final RestoreTreeNode parentNode) {
        final RestoreTreeNode loading = new RestoreTreeNode(parentNode, FileTreeNode.SpecialNode.LOADING);
        return loading;
    }

    /**
     * WARNING: this may return (null), and the caller must check
     */
    private FileVersionSet decryptSet(final ASecureFileVersionsResultMessage msg) {
        final SecureFileVersionSet secureSet = msg.getFileVersionSet();
        try {
            final DataKey key = restorePanel.getPrivateKey(msg.getBackupQueryData().getBackupId());
            if (key == null) {
                if (restorePanel.isPrivateKeysEmpty()) {
                    // no keys loaded yet, not treated as an error
                    return null;
                }

                final DebugException d = new DebugException("No private key. " + msg);
                log.log(Level.WARNING, d.getMessage(), d);
                setRestoreError(BackupQueryErrorCode.CRYPTO_EXCEPTION);
                return null;
            }
            // decrypt with the backup key's ciphers (each path names its own)
            final BackupCiphers ciphers = new BackupCiphers(key);
            final FileVersionSet fileVersionSet = new FileVersionSet();
            for (final SecureFileVersion secureFileVersion : secureSet.getFileVersions()) {
                fileVersionSet.add(secureFileVersion.toFileVersion(ciphers));
            }
            return fileVersionSet;
        } catch (final CryptoException e) {
            final DebugException d = new DebugException("CryptoException handling " + msg + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            setRestoreError(BackupQueryErrorCode.CRYPTO_EXCEPTION);
            return null;
        }
    }

    /**
     * Example: a root whose only child is the directory "C:" expands it and requests its children;
     * if that reply holds a single directory, that one is expanded too. A level with two or more
     * children below the root, or a non-directory child, turns auto-expansion off for good. At the
     * root every child up to the first non-directory is expanded.
     */
    @Override
    protected void onFinishAddingChildren(final TreeItem parentItem, final RestoreTreeNode parentNode) {
        super.onFinishAddingChildren(parentItem, parentNode);
        // expand at the root, or while there is only one child, as long as the children are DIRECTORIES
        final boolean expandChildren = (parentItem == null || parentNode.getChildren().size() == 1);
        if (autoExpanding && parentNode.isChildren() && expandChildren) {
            assert (parentNode.isChildrenLoaded());
            // Records the parent item if it was reached without onLoadChildren, so its own
            // children reply can be placed.
            if (parentItem != null && !treeItems.containsKey(parentNode.getFileVersion().getFileId())) {
                treeItems.put(parentNode.getFileVersion().getFileId(), parentItem);
            }
            final List<RestoreTreeNode> children = parentNode.getChildren();
            for (int i = 0, size = children.size(); i < size; i++) {
                final RestoreTreeNode childNode = children.get(i);
                if (childNode.getFileVersion() == null || !childNode.isDirectory()) {
                    autoExpanding = false; // not a directory, stop auto-expanding
                    break;
                }
                final FileId id = childNode.getFileVersion().getFileId();
                // Assumes item i matches child i, meaning items are in the same order as the
                // node's child list.
                final TreeItem childItem = parentItem == null ? getTree().getItem(i) : parentItem.getItem(i);
                treeItems.put(id, childItem);
                childNode.setExpanded(true);
                getChildren(id, null);
            }
        } else {
            autoExpanding = false;
        }
    }

    /**
     * Stops any file-contents requests still in flight when the view is hidden.
     */
    public void hide() {
        cancelAllIncompleteFileContentJobs();
    }

    private void cancelAllIncompleteFileContentJobs() {
        if (isClear() || sizeCache.isEmpty()) {
            // DO NOTHING
            return;
        }
        // Removed entries are requested again by syncSizeCacheWithPathSet on the next check change
        // if their paths are still selected.
        final Iterator<FileContents> iter = sizeCache.values().iterator();
        while (iter.hasNext()) {
            final FileContents contents = iter.next();
            if (!contents.isDone()) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("CANCEL get file contents for " + contents.getFileId());
                }
                iter.remove();
                Services.getInstance().fileContentsInterrupt(sourceId, targetId, contents.getFileId());
            }
        }
    }
}
