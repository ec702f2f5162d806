/*
 * Shows another computer's folders as a tree built on the fly from one flat map keyed by compare
 * path. addRemotePath fills the map, and the content provider scans it on every query to find
 * roots, children and parents, so the tree only changes after refresh(). Expanding a folder
 * publishes a LoadChildrenEvent until the listener reports back through setChildrenLoaded. Until
 * then the folder always shows an expand arrow.
 */
package com.ixlatra.desktop.components.tree;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * A tree of the folders of another computer, filled as their paths arrive ({@link #addRemotePath(List)}). Expanding
 * a folder whose children are not loaded yet sends a {@link Event.LoadChildrenEvent} for it.
 */
public class RemoteDirectoryViewer {

	/**
	 * The content provider never reads the viewer input; it reads the paths and childrenLoaded
	 * fields directly.
	 */
	private final TreeViewer viewer;
	private final Publisher publisher = new Publisher();
	/** By compare path, in the order they came. */
	private final Map<String, RemotePath> paths = new LinkedHashMap<String, RemotePath>();
	/**
	 * Compare paths whose children have all arrived. hasChildren and the expand listener both read
	 * it, so an entry must use the same string as getComparePath().
	 */
	private final Set<String> childrenLoaded = new HashSet<String>();

	public RemoteDirectoryViewer(Composite parent) {
		viewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((RemotePath) element).getName();
			}
		});
		// The input object only starts the provider; getElements ignores it and reads the field.
		viewer.setInput(paths);
		viewer.addTreeListener(new ITreeViewerListener() {
			public void treeExpanded(TreeExpansionEvent event) {
				RemotePath path = (RemotePath) event.getElement();
				// A request goes out on every expansion until setChildrenLoaded is called for that
				// compare path, so expanding twice before the results arrive sends two events.
				if (!childrenLoaded.contains(path.getComparePath())) {
					publisher.send(new Event.LoadChildrenEvent(RemoteDirectoryViewer.this, path.getComparePath()));
				}
			}

			public void treeCollapsed(TreeExpansionEvent event) {
			}
		});
	}

	public void addListener(IListener l) {
		// Listeners get only LoadChildrenEvent from this publisher.
		publisher.addListener(l, Event.LoadChildrenEvent.class);
	}

	public void addRemotePath(List<RemotePath> remotePaths) {
		// Files are skipped. A second path with the same compare path replaces the first but keeps
		// the first one's place in the order. Nothing is redrawn until refresh().
		for (RemotePath p : remotePaths) {
			if (p.isDirectory()) {
				paths.put(p.getComparePath(), p);
			}
		}
	}

	/**
	 * The children of the path are all known.
	 */
	public void setChildrenLoaded(String path) {
		// Must be a compare path, as that is what the expand listener and hasChildren look up.
		childrenLoaded.add(path);
	}

	public RemotePath getRemotePath(String path) {
		// The key is the compare path; a path not yet added gives null.
		return paths.get(path);
	}

	/**
	 * The selected folder's path, or null.
	 */
	public String getPath() {
		IStructuredSelection selection = viewer.getStructuredSelection();
		if (selection.isEmpty()) {
			return null;
		}
		// The selected element's safe path is returned, not the compare path used as the map key.
		return ((RemotePath) selection.getFirstElement()).getSafePath();
	}

	public Tree getTree() {
		return viewer.getTree();
	}

	public void refresh() {
		viewer.refresh();
	}

	public void setSelection(ISelection selection, boolean reveal) {
		viewer.setSelection(selection, reveal);
	}

	public void setExpandedState(Object element, boolean expanded) {
		viewer.setExpandedState(element, expanded);
	}

	private class ContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object input) {
			List<RemotePath> roots = new ArrayList<RemotePath>();
			for (RemotePath p : paths.values()) {
				// A folder is a root when it has no parent or its parent has not arrived. If
				// folder B arrives before its parent A, B shows at the top level until A is added
				// and the tree is refreshed.
				if (p.getParentPath() == null || !paths.containsKey(p.getParentPath())) {
					roots.add(p);
				}
			}
			return roots.toArray();
		}

		public Object[] getChildren(Object parent) {
			String parentPath = ((RemotePath) parent).getComparePath();
			List<RemotePath> children = new ArrayList<RemotePath>();
			// A linear scan of every known path on each call. Children come in the order they
			// arrived.
			for (RemotePath p : paths.values()) {
				if (parentPath.equals(p.getParentPath())) {
					children.add(p);
				}
			}
			return children.toArray();
		}

		public Object getParent(Object element) {
			String parentPath = ((RemotePath) element).getParentPath();
			// Null for a top-level folder and also when the parent has not arrived yet.
			return parentPath == null ? null : paths.get(parentPath);
		}

		/**
		 * A folder not loaded yet may have children.
		 */
		public boolean hasChildren(Object element) {
			RemotePath p = (RemotePath) element;
			// An unloaded folder always reports children, so it can be expanded and trigger a
			// load. Once loaded, it reports children only if some were actually added.
			return !childrenLoaded.contains(p.getComparePath()) || getChildren(element).length > 0;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	public static interface Event {

		public static class LoadChildrenEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = 1L;

			private final String path;

			public LoadChildrenEvent(RemoteDirectoryViewer source, String path) {
				super(source);
				this.path = path;
			}

			public String getPath() {
				return path;
			}
		}

		public static interface Listener {
			public void handleEvent(LoadChildrenEvent event);
		}
	}
}
