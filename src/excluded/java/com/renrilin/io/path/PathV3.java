package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;

import java.io.File;

/**
 * The v3 engine's constructors of PathV3 (to join i10r's PathV3(Path) when it is on main): a path of a plan (or of
 * none), a directory or not, selected or not.
 */
public class PathV3 extends Path {

	private static final long serialVersionUID = 1L;

	public PathV3(String path, PlanUid planUid, boolean directory, boolean selected) {
		super(path, directory);
		setPlanUid(planUid);
		setSelected(selected);
	}

	public PathV3(String path, boolean directory) {
		this(path, null, directory, true);
	}

	public PathV3(File file) {
		this(file.getAbsolutePath(), file.isDirectory());
	}
}
