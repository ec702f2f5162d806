/*
 * Builds a composite's grid layout with the base builder's behavior and nothing added.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutBuilder;

import org.eclipse.swt.widgets.Composite;

/**
 * The desktop's builder of a composite's grid layout.
 */
public class CPGridLayoutBuilder extends GridLayoutBuilder {

	public CPGridLayoutBuilder(Composite composite) {
		super(composite);
	}
}
