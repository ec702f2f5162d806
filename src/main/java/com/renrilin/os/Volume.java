/*
 * Pairs a display name with a mount directory and takes its identity from the directory alone.
 * RootPaths' removeAll and VolumeWatcher's set differences therefore treat a volume whose name
 * changed but whose mount point stayed the same as the same volume.
 */
package com.renrilin.os;

import java.io.File;
import java.io.Serializable;

/**
 * A mounted volume: its name and the directory it is mounted at ("/", "C:\" or "/Volumes/Backup").
 */
public class Volume implements Serializable {

	private static final long serialVersionUID = -2113917062357211566L;

	private final String name;

	private final File rootDir;

	public Volume(String name, File rootDir) {
		this.name = name;
		this.rootDir = rootDir;
	}

	public String getName() {
		return name;
	}

	public File getRootDir() {
		return rootDir;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Volume && rootDir.equals(((Volume) obj).rootDir);
	}

	@Override
	public int hashCode() {
		return rootDir.hashCode();
	}

	@Override
	public String toString() {
		return "Volume[" + name + ", " + rootDir + "]";
	}
}
