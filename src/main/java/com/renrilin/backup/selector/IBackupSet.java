package com.renrilin.backup.selector;

import java.util.ArrayList;

/**
 * A backup set with its destinations, as the selector rule sees it.
 */
public interface IBackupSet<T extends ISelectableTargetSet<T>> {

    /**
     * @return how many of its destinations have nothing left to back up
     */
    int getNumberOfCompletedDestinations();

    /**
     * @param log receives why a destination is left out
     * @return its destinations that have work left and may back up now, in destination order
     */
    ArrayList<T> getAvailableIncompleteTargetSets(StringBuilder log);
}
