package com.renrilin.util;

import com.renrilin.io.path.Path;

import java.util.Set;

/**
 * Reduces the paths to watch to the fewest watches that still cover them (watches take in whole trees).
 */
public interface IWatchPathsCondenser {

    Set<Path> condenseWatchPaths(Set<Path> paths);
}
