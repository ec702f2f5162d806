/*
 * Shows the history model's messages as read-only scrolling text, rebuilt in full on each model
 * update. It registers as the model's observer and fills itself once at construction, so it has
 * content before the first update arrives.
 */
package com.ixlatra.desktop.task;

import com.ixlatra.desktop.events.TaskEvent;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.HistoryModel;
import com.renrilin.swt.util.SWTUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The history panel: the service's history log, one line per event, as the history model holds it.
 */
public class HistoryPanel extends TaskPanel {

	private final Text lines;

	public HistoryPanel(Composite parent) {
		super(parent, "button_task_history", false);
		setLayout(new FillLayout());
		lines = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		AppModel.getInstance().getHistoryModel().addObserver(this);
		handleModelUpdate(AppModel.getInstance().getHistoryModel());
	}

	public void handleModelUpdate(HistoryModel model) {
		// Every message ends with a newline, so messages "a" and "b" give "a\nb\n", and an empty
		// model gives empty text.
		StringBuilder b = new StringBuilder();
		for (String line : model.getMessages()) {
			b.append(line).append('\n');
		}
		SWTUtil.setText(lines, b.toString());
	}

	/** The lines shown. */
	public String getText() {
		return lines.getText();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class getEventClass() {
		// Each panel returns its own nested event class, so every panel answers a distinct event.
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
