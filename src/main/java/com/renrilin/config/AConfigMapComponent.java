/*
 * ConfigMap files each component under getId, so the id has to be set before the component is
 * added; the removed flag is only stored here.
 */
package com.renrilin.config;

/**
 * An entry of a ConfigMap: a config component with an id of its own, which it is kept under, and a
 * removed flag.
 */
public abstract class AConfigMapComponent<K> extends AConfigItem implements IConfigComponent {

	private static final long serialVersionUID = -4172786651590402802L;

	private boolean removed;

	public abstract K getId();

	public abstract void setId(K id);

	public boolean isRemoved() {
		return removed;
	}

	public void setRemoved(boolean removed) {
		this.removed = removed;
	}
}
