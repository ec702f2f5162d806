/*
 * A label that observes one computer model and rewrites its text on each model update. It shows
 * connected with the elapsed time, disconnected with a code, or plain disconnected. The elapsed
 * time only changes when an update arrives.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.service.CPText;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.Time;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A computer's connection: connected (for how long), or not connected (why).
 */
public class ConnectionStatus extends AppComposite implements IModelObserver {

	private final ComputerModel computer;
	private final Label label;

	public ConnectionStatus(Composite parent, ComputerModel computer) {
		super(parent, ConnectionStatus.class.getSimpleName(), SWT.NONE);
		this.computer = computer;
		setLayout(new FillLayout());
		label = new Label(this, SWT.NONE);
		computer.addObserver(this);
		// Called once here, so the label has text before the first update arrives.
		handleModelUpdate(computer);
	}

	@Override
	public void handleModelUpdate(ComputerModel model) {
		String text;
		if (computer.isConnected()) {
			// Elapsed time is now minus the connect time: a connect time of 1000 and a now of
			// 61000 give 60000 ms for the time formatter.
			long since = Time.getNowInMillis() - computer.getConnectedTimeInMillis();
			text = getString("connected", CPText.getElapsedTimeString(since));
		} else if (computer.getDisconnectedCode() != null) {
			// A disconnect code, when there is one, is shown through its toString.
			text = getString("disconnected.reason", computer.getDisconnectedCode().toString());
		} else {
			text = getString("disconnected");
		}
		SWTUtil.setText(label, text);
	}
}
