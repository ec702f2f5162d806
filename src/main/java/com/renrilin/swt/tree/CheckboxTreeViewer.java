package com.renrilin.swt.tree;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.ICustomCellPainter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree with checkboxes whose nodes load lazily: a folder shows a loading node until it is expanded, then
 * onLoadChildren asks for its children, which come back through addChildren (in batches: while more is given, the next
 * batch is asked for). A check goes to the node and its loaded children; refreshChecks works out the gray states.
 */
public abstract class CheckboxTreeViewer<T extends com.ixlatra.desktop.model.FileTreeNode<T>> extends AppComposite {

	public enum NodeCheckState {
		NONE, CHECKED, GRAYED
	}

	private final Tree tree;
	private final T rootNode;
	private ITreeLabelProvider<T> labelProvider;
	private ITreeFilter<T> filter;

	public CheckboxTreeViewer(AppComposite parent, String id) {
		super(parent, id, SWT.NONE);
		setLayout(new FillLayout());
		tree = new Tree(this, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		rootNode = createRootNode();
		tree.addListener(SWT.Expand, new Listener() {
			public void handleEvent(Event e) {
				final TreeItem item = (TreeItem) e.item;
				final T node = getNode(item);
				node.setExpanded(true);
				if (!node.isChildrenLoaded()) {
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
				if (e.detail == SWT.CHECK) {
					onCheck((TreeItem) e.item);
				}
			}
		});
		tree.addListener(SWT.PaintItem, new Listener() {
			public void handleEvent(Event e) {
				if (labelProvider instanceof ICustomCellPainter) {
					final ICustomCellPainter painter = (ICustomCellPainter) labelProvider;
					final TreeItem item = (TreeItem) e.item;
					if (painter.isCustomCell(item)) {
						painter.paintCustomCell(item, e.gc, e.index, item.getBounds(e.index));
					}
				}
			}
		});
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

	public T getRootNode() {
		return rootNode;
	}

	public void setLabelProvider(ITreeLabelProvider<T> labelProvider) {
		this.labelProvider = labelProvider;
		rebuild();
	}

	public void setFilter(ITreeFilter<T> filter) {
		this.filter = filter;
	}

	/**
	 * @return the node of an item, the root node for none
	 */
	@SuppressWarnings("unchecked")
	public T getNode(TreeItem item) {
		return item == null ? rootNode : (T) item.getData();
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
		if (tree.isDisposed()) {
			return;
		}
		final T parentNode = getNode(parentItem);
		parentNode.getChildren().addAll(children);
		parentNode.setChildrenLoaded(true);
		if (parentItem == null) {
			rebuild();
		} else {
			for (TreeItem item : parentItem.getItems()) {
				item.dispose();
			}
			createItems(parentItem, parentNode);
			parentItem.setExpanded(parentNode.isExpanded());
		}
		onFinishAddingChildren(parentItem, parentNode);
		if (more != null) {
			onLoadChildren(parentItem, parentNode, more);
		}
	}

	protected void onCheck(TreeItem item) {
		checkNodes(getNode(item), item.getChecked());
		refreshChecks();
	}

	/**
	 * Checks or unchecks a node and its loaded children.
	 */
	protected void checkNodes(T node, boolean checked) {
		node.setChecked(checked);
		node.setGrayed(false);
		for (T child : node.getChildren()) {
			checkNodes(child, checked);
		}
	}

	/**
	 * Works out the check states from the root down and shows them.
	 */
	public void refreshChecks() {
		for (T child : rootNode.getChildren()) {
			refreshChecks(child);
		}
		updateItems(tree.getItems());
	}

	/**
	 * @return the state of a node as its children make it (a plain node: its own check)
	 */
	protected NodeCheckState refreshChecks(T node) {
		for (T child : node.getChildren()) {
			refreshChecks(child);
		}
		return node.isGrayed() ? NodeCheckState.GRAYED : node.isChecked() ? NodeCheckState.CHECKED : NodeCheckState.NONE;
	}

	/**
	 * Shows the nodes again through the filter.
	 */
	public void filter() {
		rebuild();
	}

	/**
	 * Orders the children by name (folders first) and shows them again.
	 */
	public void sort() {
		sort(rootNode);
		rebuild();
	}

	private void sort(T node) {
		Collections.sort(node.getChildren(), new Comparator<T>() {
			public int compare(T a, T b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getSortName().compareToIgnoreCase(b.getSortName());
			}
		});
		for (T child : node.getChildren()) {
			sort(child);
		}
	}

	private void rebuild() {
		if (tree.isDisposed()) {
			return;
		}
		tree.setRedraw(false);
		try {
			tree.removeAll();
			createItems(null, rootNode);
		} finally {
			tree.setRedraw(true);
		}
	}

	private void createItems(TreeItem parentItem, T parentNode) {
		final List<T> shown = new ArrayList<T>();
		for (T child : parentNode.getChildren()) {
			if (filter == null || filter.isIncluded(child)) {
				shown.add(child);
			}
		}
		for (T child : shown) {
			final TreeItem item = parentItem == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parentItem, SWT.NONE);
			item.setData(child);
			if (labelProvider != null) {
				item.setText(nonNull(labelProvider.getText(child, 0)));
				if (!child.isLoadingNode()) {
					item.setImage(labelProvider.getImage(child));
				}
			} else {
				item.setText(nonNull(child.getName()));
			}
			item.setChecked(child.isChecked());
			item.setGrayed(child.isGrayed());
			if (child.isChildrenLoaded()) {
				createItems(item, child);
				item.setExpanded(child.isExpanded());
			} else if (child.isDirectory()) {
				// a loading node until the folder is opened
				final TreeItem loading = new TreeItem(item, SWT.NONE);
				loading.setData(createLoadingNode(child));
			}
		}
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private void updateItems(TreeItem[] items) {
		for (TreeItem item : items) {
			@SuppressWarnings("unchecked")
			final T node = (T) item.getData();
			if (node != null) {
				item.setChecked(node.isChecked());
				item.setGrayed(node.isGrayed());
			}
			updateItems(item.getItems());
		}
	}
}
