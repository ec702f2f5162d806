/*
 * Only replaces the library message box's background colour with the desktop's CPColor.BACKGROUND;
 * everything else is inherited.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.utils.CPColor;
import com.renrilin.swt.component.MessageBox;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

/**
 * The desktop's message box, on the desktop's background.
 */
public class CPMessageBox extends MessageBox {

	public CPMessageBox(Shell parent) {
		super(parent);
	}

	@Override
	public Color getBackgroundColor() {
		return CPColor.BACKGROUND;
	}
}
