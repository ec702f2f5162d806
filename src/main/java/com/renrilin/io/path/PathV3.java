package com.renrilin.io.path;

/**
 * A path as the newer (v3) code builds it, here from another path (a file version's path).
 */
public class PathV3 extends Path {

	private static final long serialVersionUID = 1L;

	public PathV3(Path path) {
		super(path.getComparePath(), path.isDirectory());
		setSelected(path.isSelected());
	}
}
