/*
 * Holds three path sets fixed at construction; FileActivityHandler uses the added and removed sets
 * to track which roots are gone.
 */
package com.renrilin.engine.v3.event;

import com.renrilin.io.path.PathV3;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The root paths (volumes) of this computer changed: the root paths now, and those added and removed.
 */
public class RootPathsUpdateEvent {

	private final Set<PathV3> rootPaths;
	private final Set<PathV3> addedPaths;
	private final Set<PathV3> removedPaths;

	public RootPathsUpdateEvent(Set<PathV3> rootPaths, Set<PathV3> addedPaths, Set<PathV3> removedPaths) {
		// Each set is copied and then wrapped, so later changes to the caller's sets do not reach
		// the event, and receivers cannot change it.
		this.rootPaths = Collections.unmodifiableSet(new HashSet<>(rootPaths));
		this.addedPaths = Collections.unmodifiableSet(new HashSet<>(addedPaths));
		this.removedPaths = Collections.unmodifiableSet(new HashSet<>(removedPaths));
	}

	public Set<PathV3> getRootPaths() {
		return rootPaths;
	}

	public Set<PathV3> getAddedPaths() {
		return addedPaths;
	}

	public Set<PathV3> getRemovedPaths() {
		return removedPaths;
	}

	@Override
	public String toString() {
		return "RootPathsUpdateEvent[roots=" + rootPaths + ", added=" + addedPaths + ", removed=" + removedPaths + "]";
	}
}
