/*
 * Implementations take a set of paths and return a set that covers the same watched trees with
 * fewer watches, in a plain and a v3 form.
 */
package com.renrilin.util;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;

import java.util.Set;

/**
 * Reduces the paths to watch to the fewest watches that still cover them (watches take in whole trees).
 */
public interface IWatchPathsCondenser {

    Set<Path> condenseWatchPaths(Set<Path> paths);

    /**
     * The same for the v3 engine's watched paths.
     */
    Set<PathV3> condenseV3WatchPaths(Set<PathV3> paths);
}
