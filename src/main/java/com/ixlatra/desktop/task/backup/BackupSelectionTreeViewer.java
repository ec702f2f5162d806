/*
 * Shows a backup set's remote paths as a checkbox tree that fills in asynchronously. The
 * constructor asks the service for root paths. Later listing requests come from onLoadChildren or
 * getChildrenPaths, with the parent TreeItem passed as context. Replies reach the receiveMessage
 * overloads through one shared receiver proxy; they build nodes and hand them to the base viewer,
 * with a flag telling whether more batches remain. After each batch the tri-state check marks are
 * recomputed. Check changes and finished batches are then sent as events to listeners registered
 * through addEventListener.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.tree.CheckboxTreeViewer;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.TreeItem;

public class BackupSelectionTreeViewer extends CheckboxTreeViewer<BackupSelectionTreeNode> {

    private static final Logger log = Logger.getLogger(BackupSelectionTreeViewer.class.getName());

    /**
     * Created on first use by getReceiver and then reused, so every root and child request replies
     * to the same receiver.
     */
    protected UIMessageReceiverProxy responseProxy = null;
    private final Long backupSetId;
    private final BackupSetConfigModel config;

    /**
     * Root paths are requested right away and arrive later in
     * receiveMessage(GetRootPathsResponseMessage), so the tree holds no real nodes until that
     * reply is handled.
     */
    public BackupSelectionTreeViewer(AppComposite parent, BackupSetConfigModel config) {
        super(parent, null);
        backupSetId = config.getId();
        this.config = config;
        final PathSelectionRules rules = config.getPathSelectionRules();
        Services.getInstance().getRootPaths(backupSetId, rules, getReceiver());
    }

    private IMessageReceiver getReceiver() {
        if (responseProxy == null) {
            responseProxy = new UIMessageReceiverProxy(this, getDisplay());
        }
        return responseProxy;
    }

    /**
     * Intentionally empty, because the constructor already asked for the roots.
     */
    @Override
    protected void onLoadRoots() {
        // do nothing!
    }

    /**
     * Requests the next batch at an offset equal to the number of children already held. For
     * example, 200 loaded children and a batch size of 100 ask for the entries from offset 200
     * onward. The TreeItem travels as the message context.
     */
    @Override
    protected void onLoadChildren(TreeItem parentItem, BackupSelectionTreeNode parentNode, Object next) {
        final int currentSize = parentNode.getChildren().size();
        final int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
        final PathSelectionRules rules = config.getPathSelectionRules();
        Services.getInstance().getChildrenPaths(backupSetId, rules, parentNode.getPath(), currentSize, batchSize, getReceiver(), parentItem);
    }

    /**
     * Loading placeholders and ignored nodes neither change state nor raise an event.
     */
    @Override
    protected void onCheck(TreeItem item) {
        final BackupSelectionTreeNode node = getNode(item);
        if (node.isLoadingNode() || node.isIgnore()) {
            // Do NOTHING!
            return;
        }

        // The checked flag is read before delegating to the base class, so the event carries the
        // state the item had when it was clicked.
        final boolean checked = item.getChecked();
        super.onCheck(item);
        sendEvent(new Event.TreeCheckEvent(node, checked));
    }

    /**
     * Marks are recomputed for the whole tree before listeners hear about the new children, so
     * they see up-to-date gray and check states.
     */
    @Override
    protected void onFinishAddingChildren(TreeItem parentItem, BackupSelectionTreeNode parent) {
        this.refreshChecks();
        this.sendEvent(new Event.ChildrenAddedTreeEvent(parentItem, parent));
    }

    /**
     * Binds the node to the item when the item has no data yet, so that getNode(parentItem) in the
     * reply finds it. If the children are already loaded, no request is sent; otherwise the first
     * batch is requested from offset 0.
     */
    public void getChildrenPaths(TreeItem parent, BackupSelectionTreeNode node) {
        if (parent.getData() == null) {
            // make sure we have the parent set
            parent.setData(node);
        }

        if (!node.isChildrenLoaded()) {
            final PathSelectionRules rules = config.getPathSelectionRules();
            final int batchSize = DesktopProperties.getInstance().getTreeBatchSize();
            Services.getInstance().getChildrenPaths(backupSetId, rules, node.getPath(), 0, batchSize, getReceiver(), parent);
        }
    }

    /**
     * Post-order recursion that descends only into nodes whose children are loaded. A node with
     * some CHECKED or GRAYED children, or with all of them CHECKED, is marked grayed when it is
     * neither checked nor grayed. It then reports CHECKED unless grayed. For example, three
     * checked children under an unchecked node make it grayed and return GRAYED. With no such
     * children the gray flag is cleared and the node's own check decides.
     */
    @Override
    protected NodeCheckState refreshChecks(BackupSelectionTreeNode node) {
        if (node.isChildren() && node.isChildrenLoaded()) {
            int checks = 0;
            NodeCheckState state;
            boolean gray = false;
            final List<BackupSelectionTreeNode> children = node.getChildren();
            try {
                for (final BackupSelectionTreeNode child : children) {
                    state = refreshChecks(child);
                    if (state == NodeCheckState.CHECKED) {
                        checks++;
                    } else if (state == NodeCheckState.GRAYED) {
                        gray = true;
                    }
                }

                // The all-checked and partly-checked cases apply the same marking and return rule.
                if (checks == children.size() && checks > 0) {
                    if (!node.isChecked() && !node.isGrayed()) {
                        node.setGrayed(true);
                    }
                    return !node.isGrayed() ? NodeCheckState.CHECKED : NodeCheckState.GRAYED;
                } else if (checks > 0 || gray) {
                    if (!node.isChecked() && !node.isGrayed()) {
                        node.setGrayed(true);
                    }
                    return !node.isGrayed() ? NodeCheckState.CHECKED : NodeCheckState.GRAYED;
                }

                if (node.isGrayed()) {
                    node.setGrayed(false);
                }
                return node.isChecked() ? NodeCheckState.CHECKED : NodeCheckState.NONE;
            } finally {
                // Logs the child tally on every return from the loaded-children branch, but only
                // when FINEST is enabled.
                if (node != null && log.isLoggable(Level.FINEST)) {
                    log.finest("  " + node.getComparePath() + " - " + checks + "/" + children.size() + ", grayed=" + node.isGrayed());
                }
            }
        } else if (node.isChecked()) {
            if (node.getParent() != null && log.isLoggable(Level.FINEST)) {
                log.finest("  " + node.getComparePath() + " - checked");
            }
            return NodeCheckState.CHECKED;
        }
        if (node.getParent() != null && log.isLoggable(Level.FINEST)) {
            log.finest("  " + node.getComparePath() + " - unchecked");
        }
        return NodeCheckState.NONE;
    }

    /**
     * Each root path becomes a node with no parent, added under the hidden root by passing a null
     * item.
     */
    public void receiveMessage(GetRootPathsResponseMessage msg) {
        final List<BackupSelectionTreeNode> nodeChildren = new ArrayList<BackupSelectionTreeNode>();
        final Collection<RemotePath> pathChildren = msg.getRoots();
        for (final RemotePath child : pathChildren) {
            final BackupSelectionTreeNode newNode = new BackupSelectionTreeNode(child, null);
            nodeChildren.add(newNode);
        }
        addChildren(null, nodeChildren);
    }

    public void receiveMessage(GetChildrenPathsResultMessage msg) {
        final TreeItem parentItem = (TreeItem) msg.getContext();
        // The reply can arrive after the tree or its parent item has been disposed, so it is
        // dropped in that case.
        if (getTree().isDisposed() || (parentItem != null && parentItem.isDisposed())) {
            return;
        }

        final BackupSelectionTreeNode parentNode = getNode(parentItem);
        final Collection<RemotePath> pathChildren = msg.getChildren();
        final List<BackupSelectionTreeNode> nodeChildren = new ArrayList<BackupSelectionTreeNode>(pathChildren.size());
        for (final RemotePath child : pathChildren) {
            final BackupSelectionTreeNode newNode = new BackupSelectionTreeNode(child, parentNode);
            nodeChildren.add(newNode);
        }

        // more children remain to be loaded unless the total count has been reached
        final int size = parentNode.getChildren().size() + nodeChildren.size();
        Object more = null;
        if (size != msg.getTotalCount()) {
            more = true;
        }
        addChildren(parentItem, nodeChildren, more, Integer.valueOf(msg.getTotalCount()));
    }

    @Override
    public BackupSelectionTreeNode createLoadingNode(BackupSelectionTreeNode parent) {
        // A placeholder child with a LOADING marker, shown while a batch is pending.
        return new BackupSelectionTreeNode(parent, FileTreeNode.SpecialNode.LOADING);
    }

    @Override
    protected BackupSelectionTreeNode createRootNode() {
        // The hidden root is itself a LOADING special node with no parent path.
        final BackupSelectionTreeNode root = new BackupSelectionTreeNode(null, FileTreeNode.SpecialNode.LOADING);
        return root;
    }

    /**
     * Applies the check to the node through the base class, then recomputes the tri-state marks
     * across the tree.
     */
    public void setNodeChecked(BackupSelectionTreeNode node, boolean selected) {
        this.checkNodes(node, selected);
        refreshChecks();
    }

    /**
     * Registers the listener's IListener for both event types; the typed handleEvent methods are
     * not called here.
     */
    public void addEventListener(Event.Listener listener) {
        addListener(listener.getListener(), Event.TreeCheckEvent.class);
        addListener(listener.getListener(), Event.ChildrenAddedTreeEvent.class);
    }

    /**
     * Groups the listener contract with the two events this viewer sends.
     */
    public interface Event {

        interface Listener {

            void handleEvent(TreeCheckEvent e);

            void handleEvent(ChildrenAddedTreeEvent e);

            IListener getListener();
        }

        /**
         * Raised from onCheck; the source is the node whose state changed.
         */
        public class TreeCheckEvent implements IEvent {
            private final Object source;
            private final boolean checked;

            public TreeCheckEvent(Object source, boolean checked) {
                this.source = source;
                this.checked = checked;
            }

            @Override
            public String getName() {
                // The event name is the short class name.
                return LangUtils.getClassShortName(getClass());
            }

            @Override
            public Object getSource() {
                return source;
            }

            public boolean isChecked() {
                return checked;
            }
        }

        /**
         * Raised after a batch of children is added; the source is the parent node and the item is
         * its parent TreeItem.
         */
        public class ChildrenAddedTreeEvent implements IEvent {
            private final TreeItem item;
            private final BackupSelectionTreeNode node;

            public ChildrenAddedTreeEvent(TreeItem item, BackupSelectionTreeNode node) {
                this.item = item;
                this.node = node;
            }

            @Override
            public String getName() {
                return LangUtils.getClassShortName(getClass());
            }

            @Override
            public Object getSource() {
                return node;
            }

            public TreeItem getItem() {
                return item;
            }

            public BackupSelectionTreeNode getNode() {
                return node;
            }
        }

    }
}
