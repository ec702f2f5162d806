/*
 * Compares each path with every other path, so the cost grows with the square of the set's size.
 * The result keeps the input's iteration order in a LinkedHashSet. The v3 form runs the same check
 * on a copy and casts the result back.
 */
package com.renrilin.util;

import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathV3;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Leaves out every watched path that lies inside another watched path: watching the outer one covers it. Paths that
 * are not watched pass through as they are.
 */
public class WatchPathsCondenser implements IWatchPathsCondenser {

    @Override
    public Set<Path> condenseWatchPaths(Set<Path> paths) {
        Set<Path> condensed = new LinkedHashSet<>();
        for (Path path : paths) {
            boolean covered = false;
            if (path.isWatch()) {
                for (Path other : paths) {
                    // The identity test skips only the path itself. A path inside any watched path
                    // is dropped even if that outer path is itself dropped, so a chain of nested
                    // watches keeps only the outermost one.
                    if (other != path && other.isWatch() && other.contains(path)) {
                        covered = true;
                        break;
                    }
                }
            }
            if (!covered) {
                condensed.add(path);
            }
        }
        return condensed;
    }

    @Override
    public Set<PathV3> condenseV3WatchPaths(Set<PathV3> paths) {
        Set<PathV3> condensed = new LinkedHashSet<>();
        for (Path path : condenseWatchPaths(new LinkedHashSet<Path>(paths))) {
            // The cast holds because every path returned came from the given PathV3 set.
            condensed.add((PathV3) path);
        }
        return condensed;
    }
}
