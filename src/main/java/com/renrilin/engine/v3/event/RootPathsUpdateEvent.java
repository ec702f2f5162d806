package com.renrilin.engine.v3.event;

import com.renrilin.io.path.PathV3;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The root paths (volumes) of this computer changed: the paths added and removed.
 */
public class RootPathsUpdateEvent {

	private final Set<PathV3> addedPaths;
	private final Set<PathV3> removedPaths;

	public RootPathsUpdateEvent(Set<PathV3> addedPaths, Set<PathV3> removedPaths) {
		this.addedPaths = Collections.unmodifiableSet(new HashSet<>(addedPaths));
		this.removedPaths = Collections.unmodifiableSet(new HashSet<>(removedPaths));
	}

	public Set<PathV3> getAddedPaths() {
		return addedPaths;
	}

	public Set<PathV3> getRemovedPaths() {
		return removedPaths;
	}

	@Override
	public String toString() {
		return "RootPathsUpdateEvent[added=" + addedPaths + ", removed=" + removedPaths + "]";
	}
}
