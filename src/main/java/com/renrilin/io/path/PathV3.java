/*
 * Adds constructors to Path that also set the plan uid and the selection; all of them end in
 * Path's constructor, so the same '/' rules hold.
 */
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;

import java.io.File;

/**
 * A path as the newer (v3) code builds it: from another path (a file version's path), or from its name, plan (or
 * none), whether it is a directory and whether it is selected (the v3 engine's file events and scans).
 */
public class PathV3 extends Path {

	private static final long serialVersionUID = 1L;

	public PathV3(Path path) {
		// The source's plan uid and undetermined flag are not copied.
		super(path.getComparePath(), path.isDirectory());
		setSelected(path.isSelected());
	}

	public PathV3(String path, PlanUid planUid, boolean directory, boolean selected) {
		super(path, directory);
		setPlanUid(planUid);
		setSelected(selected);
	}

	public PathV3(String path, boolean directory) {
		// No plan, and selected.
		this(path, null, directory, true);
	}

	public PathV3(File file) {
		this(file.getAbsolutePath(), file.isDirectory());
	}
}
