/*
 * Holds a tab folder with a computers tab and an external drives tab, mapping each Tab value to
 * its item and its tab. Selecting a value that has no tab, such as FRIEND, does nothing. The panel
 * can be replaced only when every tab agrees in hide. On show it switches to the tab named by a
 * ShowDestinationsAction.
 */
package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.actions.ShowDestinationsAction;
import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.task.TaskPanel;
import com.renrilin.event.IEvent;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * The destinations panel: a tab per kind of destination: this user's computers and external drives (friends have
 * their own panel, FriendPanel).
 */
public class DestinationsPanel extends TaskPanel {

	public static enum Tab {
		COMPUTER, FRIEND, EXTERNAL_DRIVE
	}

	private final TabFolder tabFolder;
	/**
	 * EnumMaps keyed by Tab; a value never added maps to null, which getTab returns as is and
	 * selectTab ignores.
	 */
	private final Map<Tab, TabItem> items = new EnumMap<Tab, TabItem>(Tab.class);
	private final Map<Tab, IDestinationsTab> tabs = new EnumMap<Tab, IDestinationsTab>(Tab.class);

	public DestinationsPanel(Composite parent) {
		super(parent, "button_task_destinations", false);
		setLayout(new FillLayout());
		tabFolder = new TabFolder(this, SWT.NONE);
		addTab(Tab.COMPUTER, new DestinationsComputersTab(tabFolder), "tab.computers");
		addTab(Tab.EXTERNAL_DRIVE, new DestinationsDrivesTab(tabFolder), "tab.drives");
	}

	private void addTab(Tab id, AbstractDestinationsTab tab, String titleKey) {
		TabItem item = new TabItem(tabFolder, SWT.NONE);
		item.setText(getString(titleKey));
		item.setControl(tab);
		items.put(id, item);
		tabs.put(id, tab);
	}

	public TabFolder getTabFolder() {
		return tabFolder;
	}

	public IDestinationsTab getTab(Tab id) {
		return tabs.get(id);
	}

	/**
	 * Shows the tab (a tab this panel does not have leaves the selection as it is).
	 */
	public void selectTab(Tab id) {
		TabItem item = items.get(id);
		if (item != null) {
			tabFolder.setSelection(item);
		}
	}

	@Override
	public boolean hide() {
		// The first tab that refuses stops the loop; later tabs are not asked.
		for (IDestinationsTab tab : tabs.values()) {
			if (!tab.hide()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onShow(IEvent event) {
		// Other events, or an action without a tab, keep the tab last selected.
		if (event instanceof ShowDestinationsAction && ((ShowDestinationsAction) event).getTab() != null) {
			selectTab(((ShowDestinationsAction) event).getTab());
		}
		// Called after selecting, so the layout covers the chosen tab.
		super.onShow(event);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getEventClass() {
		return Event.ShowPanelEvent.class;
	}

	public static interface Event {
		public static class ShowPanelEvent extends TaskEvent {
			private static final long serialVersionUID = 1L;

			public ShowPanelEvent(Object source) {
				super(source);
			}
		}
	}
}
