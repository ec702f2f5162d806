/*
 * Lays out a single wrapping label, created with the "text" id, filling the panel's width so it
 * wraps at the panel's edge.
 */
package com.ixlatra.desktop.task.friends;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The friends panel's help: what allowing a friend to back up here means (shown while it is not allowed).
 */
public class FriendHelp extends AppComposite {

	public FriendHelp(Composite parent) {
		super(parent, FriendHelp.class.getSimpleName(), SWT.NONE);
		CPGridFormBuilder form = new CPGridFormBuilder(this);
		Label text = form.createLabel("text", SWT.WRAP);
		// Filling horizontally only lets the wrapped text take as many lines as it needs.
		form.layout(text).fill(true, false);
	}
}
