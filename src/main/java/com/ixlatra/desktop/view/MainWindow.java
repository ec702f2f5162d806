package com.ixlatra.desktop.view;

import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.task.backup.BackupPanel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.service.CPText;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The desktop's main window: one panel at a time (the login panel, the backup, restore, settings... panels), each
 * made the first time it is shown.
 */
public class MainWindow {

	private static MainWindow instance;

	private final Shell shell;
	private final Composite content;
	private final StackLayout stack = new StackLayout();
	private final Map<Class<?>, Composite> panels = new HashMap<Class<?>, Composite>();
	private boolean open;

	public MainWindow(Display display) {
		shell = new Shell(display);
		shell.setText(CPText.getAppName());
		shell.setLayout(new FillLayout());
		shell.setBackground(CPColor.BACKGROUND);
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		content = new Composite(shell, SWT.NONE);
		content.setLayout(stack);
		shell.setSize(CPLayout.WINDOW_SIZE);
		instance = this;
	}

	public static MainWindow getInstance() {
		return instance;
	}

	public Shell getShell() {
		return shell;
	}

	/**
	 * Shows the panel of the class (made with its constructor taking the parent composite the first time).
	 */
	public void showPanel(Class<? extends Composite> panelClass, Object context) {
		stack.topControl = getPanel(panelClass);
		content.layout(true, true);
	}

	public BackupPanel getBackupPanel() {
		return getPanel(BackupPanel.class);
	}

	private <T extends Composite> T getPanel(Class<T> panelClass) {
		Composite panel = panels.get(panelClass);
		if (panel == null) {
			try {
				Constructor<? extends Composite> c = panelClass.getConstructor(Composite.class);
				panel = c.newInstance(content);
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to make the panel " + panelClass.getName(), e);
			}
			panels.put(panelClass, panel);
		}
		return panelClass.cast(panel);
	}

	public Composite getCurrentPanel() {
		return (Composite) stack.topControl;
	}

	/**
	 * Opens the window, on the login panel when no other panel was shown.
	 */
	public void open() {
		if (stack.topControl == null) {
			showPanel(LoginPanel.class, null);
		}
		shell.open();
		open = true;
	}

	public boolean isOpen() {
		return open && !shell.isDisposed();
	}
}
