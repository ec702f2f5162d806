/*
 * Wraps the composite that backup set rows sit in. It gives them a layout call that skips a
 * disposed panel, and an empty modified hook that subclasses can override.
 */
package com.ixlatra.desktop.task.backup;

import org.eclipse.swt.widgets.Composite;

/**
 * The panel a backup set's portlets (its files, its destinations) sit in: they lay it out again when their rows change.
 */
public class DestinationParent {

	private final Composite parent;

	public DestinationParent(Composite parent) {
		this.parent = parent;
	}

	/**
	 * @return the panel itself
	 */
	public Composite getParent() {
		return parent;
	}

	public void layout() {
		if (!parent.isDisposed()) {
			parent.layout(true, true);
		}
	}

	/**
	 * A row changed the set (a destination added or removed); a panel whose changes are saved later hears it here.
	 */
	public void modified(Object source) {
	}
}
