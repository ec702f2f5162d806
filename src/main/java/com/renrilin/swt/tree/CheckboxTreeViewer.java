/*
 * Shows a lazily loaded node tree in a virtual SWT tree with check boxes; the checked, grayed and
 * expanded states live on the nodes, not the items. SWT asks for item contents through SetData,
 * and showNode answers from the parent node's filtered children. Expanding an unloaded node calls
 * onLoadChildren once; subclasses reply through addChildren, which resets item counts and clears
 * items so they are filled again. A check walks down through checkNodes, then refreshChecks
 * recomputes gray states from the root and copies them to the items already created.
 */
package com.renrilin.swt.tree;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ICustomCellPainter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree with checkboxes whose nodes load lazily: a folder shows a loading node until it is expanded, then
 * onLoadChildren asks for its children, which come back through addChildren (in batches: while more is given, the next
 * batch is asked for). A check goes to the node and its loaded children; refreshChecks works out the gray states.
 * The tree is virtual: an item gets its node (the item's index among its parent node's shown children, else a loading
 * node) when it is shown. The tree's data is the root node (a subclass may set another root there).
 */
public abstract class CheckboxTreeViewer<T extends com.ixlatra.desktop.model.FileTreeNode<T>> extends AppComposite {

	/**
	 * refreshChecks(T) reports this upward so a parent can tell whether any or all of its children
	 * are checked.
	 */
	public enum NodeCheckState {
		NONE, CHECKED, GRAYED
	}

	private final Tree tree;
	private final T rootNode;
	private ITreeLabelProvider<T> labelProvider;
	private ITreeFilter<T> filter;
	private Comparator<T> sorter;
	/**
	 * Holds the nodes whose children have been asked for but have not arrived. Nodes are compared
	 * by identity, and the set stops a second Expand from asking again before addChildren comes.
	 */
	private final Set<T> loadingNodes = Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());

	public CheckboxTreeViewer(AppComposite parent, String id) {
		super(parent, id, SWT.NONE);
		setLayout(new FillLayout());
		// SWT.VIRTUAL leaves items empty until they are shown, when SetData fills them. SWT.CHECK
		// gives each item a check box.
		tree = new Tree(this, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.VIRTUAL);
		rootNode = createRootNode();
		// getRootNode reads the root from the tree's data first.
		tree.setData(rootNode);
		tree.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event e) {
				// e.index is the item's position among its parent's items.
				showNode((TreeItem) e.item, e.index);
			}
		});
		tree.addListener(SWT.Expand, new Listener() {
			public void handleEvent(Event e) {
				final TreeItem item = (TreeItem) e.item;
				final T node = getNode(item);
				// The state is kept on the node so showNode can restore it when the item is filled
				// again after clearAll.
				node.setExpanded(true);
				// Set.add returns false when the node is already loading, so repeated expands
				// before the reply send no second request.
				if (!node.isChildrenLoaded() && loadingNodes.add(node)) {
					onLoadChildren(item, node, null);
				}
			}
		});
		tree.addListener(SWT.Collapse, new Listener() {
			public void handleEvent(Event e) {
				getNode((TreeItem) e.item).setExpanded(false);
			}
		});
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// A SWT.CHECK detail means a click on the box; plain selection is ignored.
				if (e.detail == SWT.CHECK) {
					onCheck((TreeItem) e.item);
				}
			}
		});
		tree.addListener(SWT.PaintItem, new Listener() {
			public void handleEvent(Event e) {
				// Custom painting happens only when the label provider also implements
				// ICustomCellPainter and claims the item.
				if (labelProvider instanceof ICustomCellPainter) {
					final ICustomCellPainter painter = (ICustomCellPainter) labelProvider;
					final TreeItem item = (TreeItem) e.item;
					if (painter.isCustomCell(item)) {
						painter.paintCustomCell(item, e.gc, e.index, item.getBounds(e.index));
					}
				}
			}
		});
		// This runs last, after the listeners and the root exist, so roots can be added through
		// addChildren(null, ...) at once.
		onLoadRoots();
	}

	protected abstract T createRootNode();

	protected abstract T createLoadingNode(T parent);

	protected abstract void onLoadRoots();

	/**
	 * Asks for (the next batch of) the children of a node; they come back through addChildren.
	 *
	 * @param next what addChildren was given as more for the next batch, or null for the first
	 */
	protected abstract void onLoadChildren(TreeItem parentItem, T parentNode, Object next);

	protected void onFinishAddingChildren(TreeItem parentItem, T parentNode) {
	}

	public Tree getTree() {
		return tree;
	}

	/**
	 * @return the root node: the tree's data
	 */
	@SuppressWarnings("unchecked")
	public T getRootNode() {
		// A disposed tree can no longer be read, so the node made at construction is returned.
		final Object root = tree.isDisposed() ? null : tree.getData();
		return root != null ? (T) root : rootNode;
	}

	public void setLabelProvider(ITreeLabelProvider<T> labelProvider) {
		this.labelProvider = labelProvider;
		// The tree is rebuilt so the shown items pick up texts and images from the new provider.
		rebuild();
	}

	public void setFilter(ITreeFilter<T> filter) {
		// Nothing is shown again until filter() is called.
		this.filter = filter;
	}

	/**
	 * The order of the children shown (by default folders first, then by name).
	 */
	public void setSorter(Comparator<T> sorter) {
		// The sorter applies to children added later and to the next sort(); nothing is reordered
		// here.
		this.sorter = sorter;
	}

	/**
	 * A column of the tree (the label provider gives each column's text).
	 *
	 * @param sortKey
	 *            when sortable and the sorter is a {@link ISortableColumns}, a click on the header sorts by it
	 */
	public TreeColumn addColumn(String name, int width, boolean sortable, final Object sortKey, int align) {
		final TreeColumn column = new TreeColumn(tree, align);
		column.setText(name);
		column.setWidth(width);
		if (sortable) {
			column.addListener(SWT.Selection, new Listener() {
				@SuppressWarnings("unchecked")
				public void handleEvent(Event e) {
					// A first click on a column, or a click while it sorts descending, sorts
					// ascending. A click on the column while it sorts ascending sorts descending.
					final int direction = tree.getSortColumn() == column && tree.getSortDirection() == SWT.UP ? SWT.DOWN
						: SWT.UP;
					tree.setSortColumn(column);
					tree.setSortDirection(direction);
					// ascending is true exactly when the direction is SWT.UP.
					if (sorter instanceof ISortableColumns) {
						((ISortableColumns) sorter).setSortColumn(sortKey, direction == SWT.UP);
					}
					sort();
				}
			});
		}
		return column;
	}

	/**
	 * A sorter that sorts by a column a header click chose.
	 */
	public interface ISortableColumns {
		void setSortColumn(Object sortKey, boolean ascending);
	}

	/**
	 * @return the node of an item, the root node for none
	 */
	@SuppressWarnings("unchecked")
	public T getNode(TreeItem item) {
		// Null stands for the invisible root, so top-level items look up their parent as the root
		// node.
		if (item == null) {
			return getRootNode();
		}
		item.getText(); // a virtual item gets its node when first asked, and anew once cleared (its data is then stale)
		return (T) item.getData();
	}

	public void addChildren(TreeItem parentItem, List<T> children) {
		addChildren(parentItem, children, null, null);
	}

	/**
	 * Adds a batch of children to the node of parentItem (the root for null).
	 *
	 * @param more null when this is the last batch, else handed to onLoadChildren to ask for the next one
	 * @param totalCount how many children there are in all, when known
	 */
	public void addChildren(TreeItem parentItem, List<T> children, Object more, Integer totalCount) {
		// A reply that arrives after the tree or the parent item is disposed is dropped.
		if (tree.isDisposed() || (parentItem != null && parentItem.isDisposed())) {
			return;
		}
		final T parentNode = getNode(parentItem);
		loadingNodes.remove(parentNode);
		// Batches are appended, so the list grows with each reply. The node counts as loaded from
		// the first batch on, so a later Expand asks for nothing more.
		parentNode.getChildren().addAll(children);
		parentNode.setChildrenLoaded(true);
		if (sorter != null) {
			// The whole list is sorted again after every batch, so earlier children can move.
			Collections.sort(parentNode.getChildren(), sorter);
		}
		if (parentItem == null) {
			// For top-level children, the tree's own item count is reset and all its items are
			// cleared.
			rebuild();
		} else {
			// The count is of filtered children. clearAll(true) empties the existing child items,
			// which SWT then fills again through SetData, replacing the loading node.
			parentItem.setItemCount(shownChildren(parentNode).size());
			parentItem.clearAll(true);
			// The expanded state comes from the node, where the Expand and Collapse listeners keep
			// it.
			parentItem.setExpanded(parentNode.isExpanded());
		}
		onFinishAddingChildren(parentItem, parentNode);
		// A non-null more goes back to onLoadChildren, so batches keep coming until a reply gives
		// null.
		if (more != null) {
			onLoadChildren(parentItem, parentNode, more);
		}
	}

	protected void onCheck(TreeItem item) {
		// item.getChecked() is the box's state right after the click.
		checkNodes(getNode(item), item.getChecked());
		// The whole tree is recomputed, since the checked node's ancestors may become grayed or
		// stop being grayed.
		refreshChecks();
	}

	/**
	 * Checks or unchecks a node and its loaded children.
	 */
	protected void checkNodes(T node, boolean checked) {
		node.setChecked(checked);
		node.setGrayed(false);
		// Only children already in the list are reached; children loaded later keep their own
		// state.
		for (T child : node.getChildren()) {
			checkNodes(child, checked);
		}
	}

	/**
	 * Works out the check states from the root down and shows them.
	 */
	public void refreshChecks() {
		// The root itself gets no state, only its descendants.
		for (T child : getRootNode().getChildren()) {
			refreshChecks(child);
		}
		// Only items SWT has created are updated; items not yet shown take the node state in
		// showNode.
		updateItems(tree.getItems());
	}

	/**
	 * @return the state of a node as its children make it (a plain node: its own check)
	 */
	protected NodeCheckState refreshChecks(T node) {
		boolean any = false;
		boolean all = true;
		for (T child : node.getChildren()) {
			final NodeCheckState state = refreshChecks(child);
			// Example with one CHECKED child and one NONE child: any is true and all is false, so
			// the parent is grayed whether checked (!all) or not (any). With every child CHECKED,
			// a checked parent is not grayed, but an unchecked one is.
			any |= state != NodeCheckState.NONE;
			all &= state == NodeCheckState.CHECKED;
		}
		// A leaf keeps its grayed flag as it is; checkNodes clears it.
		if (!node.getChildren().isEmpty()) {
			node.setGrayed(node.isChecked() ? !all : any);
		}
		// Grayed wins over checked, so a checked parent with some unchecked children reports
		// GRAYED.
		return node.isGrayed() ? NodeCheckState.GRAYED : node.isChecked() ? NodeCheckState.CHECKED : NodeCheckState.NONE;
	}

	/**
	 * Shows the nodes again through the filter.
	 */
	public void filter() {
		rebuild();
	}

	/**
	 * Orders the children (by the sorter; without one folders first, by name) and shows them again.
	 */
	public void sort() {
		sort(getRootNode());
		rebuild();
	}

	private void sort(T node) {
		// The default order puts folders before files, then sorts by sort name ignoring case: a
		// folder "b" comes before a file "A.txt", and "A.txt" before "c.txt".
		Collections.sort(node.getChildren(), sorter != null ? sorter : new Comparator<T>() {
			public int compare(T a, T b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getSortName().compareToIgnoreCase(b.getSortName());
			}
		});
		// The sort recurses into every loaded level.
		for (T child : node.getChildren()) {
			sort(child);
		}
	}

	private void rebuild() {
		if (tree.isDisposed()) {
			return;
		}
		// The count is of filtered top-level children. clearAll(true) makes every item, nested
		// ones too, ask for its contents again through SetData.
		tree.setItemCount(shownChildren(getRootNode()).size());
		tree.clearAll(true);
	}

	/**
	 * The filter tests each child on its own. Children of an excluded node are not shown either,
	 * since they are only reached through it.
	 */
	private List<T> shownChildren(T parentNode) {
		final List<T> shown = new ArrayList<T>();
		for (T child : parentNode.getChildren()) {
			if (filter == null || filter.isIncluded(child)) {
				shown.add(child);
			}
		}
		return shown;
	}

	/**
	 * Gives a virtual item its node and shows it: the index-th shown child of the parent item's node, or a loading
	 * node while that child has not come yet.
	 */
	private void showNode(TreeItem item, int index) {
		final TreeItem parentItem = item.getParentItem();
		final T parentNode = getNode(parentItem);
		final List<T> shown = shownChildren(parentNode);
		// An index past the filtered list gets a new loading node. This is the case for the single
		// placeholder item of an unloaded node.
		final T node = index < shown.size() ? shown.get(index) : createLoadingNode(parentNode);
		item.setData(node);
		// The loop runs at least once, so a tree with no columns still gets text in column 0.
		final int columns = Math.max(1, tree.getColumnCount());
		for (int c = 0; c < columns; c++) {
			// Without a label provider, column 0 shows the node's name and the other columns stay
			// empty.
			item.setText(c, nonNull(labelProvider != null ? labelProvider.getText(node, c) : c == 0 ? node.getName()
				: ""));
		}
		// Loading nodes get no image.
		if (labelProvider != null && !node.isLoadingNode()) {
			item.setImage(labelProvider.getImage(node));
		}
		item.setChecked(node.isChecked());
		item.setGrayed(node.isGrayed());
		// A loaded node shows its filtered children. An expandable node that is not loaded gets
		// one placeholder item, which shows the expand control.
		if (node.isChildrenLoaded()) {
			item.setItemCount(shownChildren(node).size());
			item.setExpanded(node.isExpanded());
		} else {
			// a loading node until the node is opened
			item.setItemCount(node.isExpandable() ? 1 : 0);
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private void updateItems(TreeItem[] items) {
		for (TreeItem item : items) {
			@SuppressWarnings("unchecked")
			final T node = (T) item.getData();
			// Items that SetData has not filled yet have no data, so they and their children are
			// skipped.
			if (node != null) {
				item.setChecked(node.isChecked());
				item.setGrayed(node.isGrayed());
				updateItems(item.getItems());
			}
		}
	}
}
