package com.ixlatra.desktop.layout;

import net.miginfocom.layout.LC;

/**
 * The desktop's MigLayouts. A free form places its controls in one row until told to wrap; hidden controls take no
 * space.
 */
public class CPMigLayout {

	private final LC lc;

	private CPMigLayout(LC lc) {
		this.lc = lc;
	}

	public static CPMigLayout createFreeForm() {
		return new CPMigLayout(new LC().hideMode(3));
	}

	/**
	 * No insets and no gaps.
	 */
	public CPMigLayout compact() {
		lc.insets("0").gridGap("0", "0");
		return this;
	}

	/**
	 * The layout constraints.
	 */
	public LC getConstraints() {
		return lc;
	}
}
