/*
 * Shows a file path, formatted by CPFormatter.getPath, as a single hyperlink that wraps across
 * lines. Clicking the link runs LaunchFileBrowserAction through ActionManager for whatever file is
 * set at that moment.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;
import com.renrilin.swt.util.ActionManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

public class FileLink extends Composite {

	private final Link link;
	private String file;

	public FileLink(Composite parent) {
		// Reuses the parent's style bits for the new composite.
		this(parent, parent.getStyle());
	}

	public FileLink(Composite parent, int style) {
		super(parent, style);
		new GridLayoutBuilder(this).compact();

		link = new Link(this, SWT.WRAP);
		new GridLayoutDataBuilder(link).fill(true, true);
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the file when the click happens, so a later setFile takes effect without
				// adding another listener.
				ActionManager.run(new LaunchFileBrowserAction(file));
			}
		});
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		// The link does not take the composite's font on its own, so the font is passed on to it.
		link.setFont(font);
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
		if (this.file != null) {
			String name = CPFormatter.getPath(this.file);
			// Putting the whole name inside the anchor tags makes the entire text clickable.
			link.setText("<a>" + name + "</a>");
		} else {
			// A null file leaves the link empty.
			link.setText("");
		}
	}

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();
		FileLink link = new FileLink(app);
		link.setFile("C:/Documents and Settings/user/");
		app.getShell().setSize(400, 300);
		app.run();
	}

}
