/*
 * Keeps the backup sets in the order they are added, and separately the largest destination count
 * seen. add and updateMax are not linked, so the caller must call updateMax for each set.
 */
package com.renrilin.backup.selector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The backup sets in priority order (the order they are added in), and the largest number of destinations any of
 * them has: the selector rule goes through them in rounds up to that number.
 */
public class SortedBackupSets<T extends ISelectableTargetSet<T>> {

    private final List<IBackupSet<T>> sets = new ArrayList<>();
    /**
     * Starts at 0 and only grows, so an empty collection reports 0 rounds.
     */
    private int maxDestinations;

    public void add(IBackupSet<T> set) {
        sets.add(set);
    }

    /**
     * Raises the largest number of destinations to numDestinations if it is larger.
     */
    public void updateMax(int numDestinations) {
        // With counts 2, 3 and 1 given in turn, the maximum goes 2, then 3, then stays 3.
        maxDestinations = Math.max(maxDestinations, numDestinations);
    }

    public int getMaxDestinations() {
        return maxDestinations;
    }

    public List<IBackupSet<T>> getSets() {
        // A read-only view: callers cannot change it, but it shows sets added later.
        return Collections.unmodifiableList(sets);
    }

    @Override
    public String toString() {
        return "SortedBackupSets[maxDestinations=" + maxDestinations + ", sets=" + sets + "]";
    }
}
