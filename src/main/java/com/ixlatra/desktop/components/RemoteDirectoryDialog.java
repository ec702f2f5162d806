/*
 * Modal dialog for picking a directory from a tree whose contents are loaded on demand by outside
 * code. It publishes LoadPathEvents, and whoever handles them answers by calling loadPaths with
 * the children they fetched. When a preselected path was given, it is requested with its parents
 * on creation, and the first loadPaths call that finds it in the tree expands its ancestors and
 * selects it once. Submit stores the tree's current path as the result and closes; cancel stores
 * null.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.components.tree.RemoteDirectoryViewer;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.CPText;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.utils.LangUtils;

import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for selecting a directory that exists on a remote computer. It is
 * similar to the DirectoryDialog except that it uses a TreeViewer to browse the
 * directories and it sends events to remotely load paths.
 */
public class RemoteDirectoryDialog extends CPDialog implements FormEvent.Listener, RemoteDirectoryViewer.Event.Listener {

    private static final int WIDTH = 560;
    private static final int HEIGHT = 390;

    private Label messageLabel;
    private RemoteDirectoryViewer tree;
    private SubmitForm submitForm;
    private String message;

    private final Publisher publisher = new Publisher();
    /**
     * One-shot flag so later loads do not re-select the preselected path after the user has moved
     * on.
     */
    private boolean originalExpanded = false;
    /**
     * Preselected path with separators normalized and converted to compare form, or null when none
     * was given.
     */
    private String original;
    private String result;

    public RemoteDirectoryDialog(Shell parent, String selected) {
        this(parent, null, selected);
    }

    public RemoteDirectoryDialog(Shell parent, String id, String selected) {
        super(parent, id, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE | SWT.RESIZE);
        this.original = LangUtils.hasValue(selected) ? Path.getComparePath(FileUtility.fixSeparators(selected), true)
                : null;
    }

    /**
     * The message falls back to the localized "message" string. The initial load request is sent
     * only after the tree exists, because the loadPaths reply works on the tree.
     */
    public void createControls(AppComposite app) {
        CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout().columns(2);

        final String m = LangUtils.hasValue(this.message) ? this.message : getString("message");
        messageLabel = form.createLabel();
        messageLabel.setText(m);
        form.layout(messageLabel).span(2).fill(true, false);

        tree = new RemoteDirectoryViewer(app);
        form.layout(tree.getTree()).span(2).fill(true, true);
        tree.addListener(getListener());

        // The submit and cancel events of this form are handled by the dialog's own handlers
        // below.
        submitForm = new SubmitForm(form.getComposite(), "button.ok", SubmitForm.CancelMode.CANCEL, 0);
        form.layout(submitForm).compact().span(2).fill(true, false);
        submitForm.addListeners(this);

        // Send the current path
        if (LangUtils.hasValue(this.original)) {
            sendEvent(new Event.LoadPathEvent(this, this.original, true));
        }

    }

    @Override
    public Point getDefaultSize() {
        return new Point(WIDTH, HEIGHT);
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addListener(IListener l, Class eventClassType) {
        publisher.addListener(l, eventClassType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeListener(IListener l) {
        publisher.removeListener(l);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    /* --------- Form Listener Methods --------- */
    @Override
    public void handleEvent(FormEvent.SubmitEvent event) {
        // The result is whatever the tree currently reports as its path.
        result = tree.getPath();
        close();
    }

    @Override
    public void handleEvent(FormEvent.ModifyEvent event) {
        // do nothing
    }

    @Override
    public void handleEvent(FormEvent.CancelEvent event) {
        result = null;
        close();
    }

    /* --------- Remote Directory View Event Handler --------- */
    @Override
    public void handleEvent(RemoteDirectoryViewer.Event.LoadChildrenEvent event) {
        // A tree node that needs its children becomes a load request without parent paths.
        sendEvent(new RemoteDirectoryDialog.Event.LoadPathEvent(this, event.getPath(), false));
    }

    /**
     * Returns early when the shell is already disposed, which covers replies arriving after the
     * dialog has closed. Paths are added, the node is marked as loaded, and the tree refreshes
     * before the one-time selection.
     */
    public void loadPaths(String path, boolean parents, List<RemotePath> paths) {
        if (getShell().isDisposed())
            return;

        tree.addRemotePath(paths);
        tree.setChildrenLoaded(path);
        tree.refresh();

        if (!originalExpanded && LangUtils.hasValue(this.original)) {
            // Only the ancestor chain is expanded explicitly; setSelection with reveal true
            // scrolls to the selected node itself.
            final RemotePath remotePath = tree.getRemotePath(path);
            if (remotePath != null) {
                final String parentFilename = remotePath.getParentPath();
                if (parentFilename != null) {
                    final RemotePath parentPath = tree.getRemotePath(parentFilename);
                    if (parentPath != null) {
                        expandPath(parentPath);
                    }
                }
                tree.setSelection(new StructuredSelection(remotePath), true);
                originalExpanded = true;
            }
        }
    }

    /**
     * Recurses to the topmost ancestor present in the tree, then expands on the way back, so each
     * node is expanded after its parent. The chain stops at a null parent path or at a parent not
     * yet in the tree.
     */
    private void expandPath(RemotePath remotePath) {
        if (remotePath == null) {
            return;
        }

        final String parentFilename = remotePath.getParentPath();
        if (parentFilename != null) {
            final RemotePath parentPath = tree.getRemotePath(parentFilename);
            expandPath(parentPath);
        }
        tree.setExpandedState(remotePath, true);
    }

    @Override
    public void addListener(IListener l, Class... eventClassTypes) {
        // With no event classes, as in Location's browse handler, the listener gets both load-path
        // and create-folder events.
        if (eventClassTypes.length > 0) {
            publisher.addListener(l, eventClassTypes);
        } else {
            publisher.addListener(l, Event.LoadPathEvent.class, Event.CreateFolderEvent.class);
        }
    }

    /* --------- Events ------------ */
    public static interface Event {

        /**
         * parentPaths is true only for the initial request of the preselected path and false for
         * child loads from tree expansion.
         */
        public static class LoadPathEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = 843016697708430606L;

            private final boolean parentPaths;
            private final String path;

            public LoadPathEvent(RemoteDirectoryDialog source, String path, boolean parentPaths) {
                super(source);
                this.path = path;
                this.parentPaths = parentPaths;
            }

            public String getPath() {
                return path;
            }

            public boolean isParentPaths() {
                return parentPaths;
            }
        }

        public static class CreateFolderEvent extends com.renrilin.event.Event {

            private static final long serialVersionUID = -2051813227001220724L;
            private final String path;

            public CreateFolderEvent(RemoteDirectoryDialog source, String path) {
                super(source);
                this.path = path;
            }

            public String getPath() {
                return path;
            }
        }

        public static interface Listener {

            public void handleEvent(LoadPathEvent event);

            public void handleEvent(CreateFolderEvent event);
        }
    }

    /**
     * Demo that opens the dialog from a button and shows the chosen path, or an empty label on
     * cancel; the text instance is set before any string lookup.
     */
    public static void main(String[] args) {
        Text.setInstance(CPText.getTextInstance());

        final AppComposite app = AppComposite.createApp();
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        Button b = form.createButton("!Show");
        Label l = form.createLabel();

        final RemoteDirectoryDialog dialog = new RemoteDirectoryDialog(app.getShell(), "RemoteDirectoryDialog");
        b.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                dialog.open();
                String value = dialog.getResult();
                l.setText(value != null ? value : "");
                app.layout(true, true);
            }

        });

        app.run();
    }
}
