/*
 * Lists the computers from the shared ComputerListModel in a scrollable, single-column table, with
 * a connected or disconnected icon beside each display name. The panel observes the list model and
 * also every computer it shows. A list update rebuilds the rows only when the filtered, sorted
 * result differs from what is already shown. A change to one computer only redraws the labels. Row
 * selection, whether from a click or from selectComputer, goes to this class's own
 * SelectionListener interface as a ComputerModel. Disposal unregisters the panel from the list
 * model and from each computer.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ComputerList extends ScrolledComposite implements IModelObserver {

    private static final Logger log = Logger.getLogger(ComputerList.class.getName());

    private final TableViewer tableViewer;
    /**
     * Serves as the viewer's input and as the set of computers this panel observes; add and the
     * removal loops keep the two in step.
     */
    private final List<ComputerModel> computers = new ArrayList<ComputerModel>();
    /**
     * When null, every computer is included.
     */
    private IComputerListFilter filter;
    /**
     * Listeners of the nested SelectionListener interface, not SWT listeners.
     */
    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    public ComputerList(final AppComposite parent) {
        this(parent, null);
    }

    public ComputerList(final Composite parent, final String id) {
        super(parent, SWT.BORDER | SWT.V_SCROLL);
        final ComputerList self = this;

        setBackground(CPColor.BACKGROUND);
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setExpandHorizontal(true);
        setExpandVertical(true);

        tableViewer = new TableViewer(this, 65556);
        tableViewer.setContentProvider(new ContentProvider());
        tableViewer.setLabelProvider(new LabelProvider());
        // The viewer is given the live list, so refresh re-reads whatever the list currently
        // holds.
        tableViewer.setInput(this.computers);

        final Table table = tableViewer.getTable();
        table.setFont(CPFont.DEFAULT);
        table.setHeaderVisible(false);
        table.setLinesVisible(false);
        table.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(final SelectionEvent e) {
                // JFace stores each row's element as the item data, so this is the ComputerModel
                // for the clicked row.
                final TableItem ti = (TableItem) e.item;
                final ComputerModel computer = (ComputerModel) ti.getData();
                for (final SelectionListener l : self.listeners) {
                    l.handleComputerSelected(computer);
                }
            }
        });

        // The table is the scrolled content; handleModelUpdate sets its minimum size so vertical
        // scrolling follows the row count.
        setContent(table);

        final TableColumn column = new TableColumn(table, SWT.LEFT);
        column.setWidth(1000);

        // Rows only appear when the list model calls handleModelUpdate.
        ComputerListModel.getInstance().addObserver(this);
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(final DisposeEvent e) {
                ComputerListModel.getInstance().removeObserver(self);
                // Each computer is removed from the front and unsubscribed in turn, leaving no
                // observer registrations behind.
                while (!self.computers.isEmpty()) {
                    self.computers.remove(0).removeObserver(self);
                }
            }
        });
    }

    /**
     * Searches only the shown, already filtered computers, so it returns false for a guid that the
     * filter excluded.
     */
    public boolean hasComputer(long guid) {
        for (final ComputerModel c : this.computers) {
            if (guid == c.getGuid()) {
                return true;
            }
        }
        return false;
    }

    public void addSelectionListener(SelectionListener listener) {
        this.listeners.add(listener);
    }

    public void removeSelectionListener(SelectionListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void handleModelUpdate(ComputerListModel model) {

        // The clone is filtered and then sorted with ComputerModel's natural order. For example,
        // with model A, B, C and a filter that drops B, the result is [A, C]. If the panel already
        // shows [A, C], equals matches in order and nothing is redrawn.
        List<ComputerModel> all = model.getComputerModelsClone();
        final List<ComputerModel> modelComputers = new ArrayList<ComputerModel>();
        for (final ComputerModel c : all) {
            if (this.filter == null || this.filter.isIncluded(c)) {
                modelComputers.add(c);
            }
        }
        Collections.sort(modelComputers);
        if (modelComputers.equals(this.computers)) {
            return;
        }
        log.fine("REBUILD Friend Available Destinations - " + modelComputers.size());
        // Every old computer is unsubscribed before add subscribes the new set, so a computer kept
        // across the rebuild is registered once rather than twice.
        while (!this.computers.isEmpty()) {
            this.computers.remove(0).removeObserver(this);
        }
        for (ComputerModel cm : modelComputers) {
            add(cm);
        }

        this.tableViewer.refresh(true);
        final Table table = this.tableViewer.getTable();
        // The table's preferred size becomes the scroll extent, so a vertical scrollbar appears
        // once the rows are taller than the panel.
        setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Returns the internal list itself, which is also the viewer input and the observed set.
     */
    public List<ComputerModel> getComputers() {
        return this.computers;
    }

    private void add(ComputerModel c) {
        this.computers.add(c);
        c.addObserver(this);
    }

    @Override
    public void handleModelUpdate(ComputerModel model) {
        // A change to one computer may alter its name or connection icon, so only the labels are
        // refreshed and the row set stays the same.
        this.tableViewer.refresh(true);
    }

    public int size() {
        return this.computers.size();
    }

    public boolean isEmpty() {
        return this.computers.isEmpty();
    }

    public ComputerModel getSelected() {
        // getSelectionIndex returns -1 when nothing is selected, and this method then returns
        // null.
        int index = this.tableViewer.getTable().getSelectionIndex();
        if (index < 0) {
            return null;
        }
        final TableItem item = this.tableViewer.getTable().getItem(index);
        final Object data = item.getData();
        return (ComputerModel) data;
    }

    public void selectComputer(long guid) {
        final Table table = this.tableViewer.getTable();
        // Clears the selection first, so a guid that is zero, negative or not found leaves no row
        // selected.
        table.deselectAll();
        if (guid > 0) {
            final TableItem[] items = table.getItems();
            for (final TableItem item : items) {
                final ComputerModel computer = (ComputerModel) item.getData();
                if (computer.getGuid() == guid) {
                    // Selecting rows from code sends no SWT selection event, so the listeners are
                    // called directly below.
                    table.setSelection(item);
                    for (final SelectionListener l : this.listeners) {
                        l.handleComputerSelected(computer);
                    }
                    return;
                }
            }
        }
        // Reached when nothing matched; listeners are told that there is no selection.
        for (final SelectionListener l : this.listeners) {
            l.handleComputerSelected(null);
        }
    }

    public void setFilter(IComputerListFilter filter) {
        // Takes effect on the next handleModelUpdate; the rows shown now are not rebuilt.
        this.filter = filter;
    }

    public IComputerListFilter getFilter() {
        return this.filter;
    }

    public class ContentProvider implements IStructuredContentProvider {
        public Object[] getElements(Object element) {
            // Expects a Collection, which here is the computers list.
            Collection elements = (Collection) element;
            return elements.toArray();
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object old_object, Object new_object) {
        }

    }

    public class LabelProvider extends org.eclipse.jface.viewers.LabelProvider implements ITableLabelProvider, ITableColorProvider {

        public String getColumnText(Object item, int column) {
            final ComputerModel cm = (ComputerModel) item;
            // The computer marked as self gets a space and the localised "Global.thisOne" text
            // after its name.
            final String thisOne = cm.isSelf() ? " " + CPText.getString("Global.thisOne") : "";
            return cm.getDisplayName() + thisOne;
        }

        public Image getColumnImage(Object item, int col) {
            final ComputerModel cm = (ComputerModel) item;
            final String iconName = cm.isConnected() ? "computer_dot_green" : "computer_dot_gray";
            return CPImage.getImage(iconName);
        }

        public Color getBackground(Object item, int col) {
            // Returning null keeps the table's default colours.
            return null;
        }

        public Color getForeground(Object item, int col) {
            return null;
        }

    }

    public static interface IComputerListFilter {
        public boolean isIncluded(ComputerModel model);
    }

    public static interface SelectionListener {
        public void handleComputerSelected(ComputerModel computer);
    }
}
