/*
 * Ranks a destination of a backup set for the selector: first by how close it is, then by the
 * files left to back up.
 */
package com.renrilin.backup.selector;

/**
 * A destination of one backup set as the selector rule ranks it: by distance, then by the work left.
 */
public interface ISelectableTargetSet<T> {

    /**
     * The selector's second key, after distance, when it ranks destinations.
     */
    int getNumRemainingFilesToBackup();

    /**
     * @return below 0 when this destination is closer than the other, 0 when as close
     */
    int compareDistance(T other);

    /** A short name for the selector's log. */
    String toId();
}
