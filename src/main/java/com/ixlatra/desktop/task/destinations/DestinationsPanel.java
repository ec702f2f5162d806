package com.ixlatra.desktop.task.destinations;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.task.TaskPanel;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;

/**
 * The destinations panel: a tab per kind of destination (the user's computers, friends, drives), each an
 * IDestinationsTab made in {@link #getTabFolder()}.
 */
public class DestinationsPanel extends TaskPanel {

	private final TabFolder tabFolder;

	public DestinationsPanel(Composite parent) {
		super(parent, "button_task_destinations", false);
		setLayout(new FillLayout());
		tabFolder = new TabFolder(this, org.eclipse.swt.SWT.NONE);
	}

	public TabFolder getTabFolder() {
		return tabFolder;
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
