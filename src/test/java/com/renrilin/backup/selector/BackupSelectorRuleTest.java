/*
 * Feeds stub backup sets and destinations to BackupSelectorRule through SortedBackupSets and
 * checks which destination id it recommends. Each Dest gives a distance and a count of remaining
 * files. Each set gives its number of completed destinations and a list of incomplete destinations
 * available now. recommend adds the sets in argument order, calls updateMax with the destination
 * limit, and then asks the rule, with a log StringBuilder it never reads.
 */
package com.renrilin.backup.selector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The selector rule's choice of the target set to back up: backup sets with fewer completed destinations first (in
 * rounds), then the closer destination, then the one with less left to do.
 */
public class BackupSelectorRuleTest {

    /** A destination of a backup set: its distance and remaining files. */
    private static final class Dest implements ISelectableTargetSet<Dest> {
        final String id;
        final int distance;
        final int remaining;

        Dest(String id, int distance, int remaining) {
            this.id = id;
            this.distance = distance;
            this.remaining = remaining;
        }

        public int getNumRemainingFilesToBackup() {
            return remaining;
        }

        /**
         * A smaller distance compares lower, so a lower result means closer.
         */
        public int compareDistance(Dest other) {
            return Integer.compare(distance, other.distance);
        }

        public String toId() {
            return id;
        }
    }

    /** A backup set: its completed destinations count and the incomplete ones available now. */
    private static IBackupSet<Dest> set(int completed, Dest... available) {
        return new IBackupSet<Dest>() {
            public int getNumberOfCompletedDestinations() {
                return completed;
            }

            public ArrayList<Dest> getAvailableIncompleteTargetSets(StringBuilder log) {
                // Copying into a new ArrayList gives each call its own list, separate from the
                // varargs array.
                return new ArrayList<>(Arrays.asList(available));
            }
        };
    }

    /**
     * The first set passed counts as the higher priority one, as the round test relies on.
     */
    private static Dest recommend(int maxDestinations, IBackupSet<Dest>... sets) {
        SortedBackupSets<Dest> sorted = new SortedBackupSets<>();
        for (IBackupSet<Dest> s : sets) {
            sorted.add(s);
        }
        sorted.updateMax(maxDestinations);
        return new BackupSelectorRule<Dest>().getRecommended(sorted, new StringBuilder());
    }

    @Test
    public void closerDestinationWinsThenFewerRemainingFiles() {
        Dest far = new Dest("far", 2, 1);
        Dest nearBig = new Dest("nearBig", 0, 50);
        Dest nearSmall = new Dest("nearSmall", 0, 5);
        // nearBig and nearSmall tie at distance 0 and beat far at 2; between them, 5 remaining
        // files beat 50.
        assertEquals("nearSmall", recommend(3, set(0, far, nearBig, nearSmall)).toId());
        // equal distance and equal work: the first one is kept
        assertEquals("a", recommend(2, set(0, new Dest("a", 0, 5), new Dest("b", 0, 5))).toId());
    }

    @Test
    public void setWithACompletedDestinationWaitsForTheNextRound() {
        // the first (higher priority) set already has a completed destination: in round 1 the second set, which has
        // none, is served first
        IBackupSet<Dest> done1 = set(1, new Dest("first-set", 0, 3));
        IBackupSet<Dest> done0 = set(0, new Dest("second-set", 2, 900));
        // second-set is farther and has more work, yet it wins because its set has no completed
        // destination.
        assertEquals("second-set", recommend(2, done1, done0).toId());
        // when no set is in round 1, the first set is taken in round 2
        assertEquals("first-set", recommend(2, done1, set(1)).toId());
    }

    @Test
    public void nothingWhenEveryDestinationIsCompleteOrUnavailable() {
        // Each case expects null: a set whose one completed destination already meets a max of 1,
        // sets with no available destinations, and a max of 0, under which even an available
        // destination with work is not chosen.
        assertNull(recommend(1, set(1, new Dest("x", 0, 3))));
        assertNull(recommend(2, set(0), set(1)));
        assertNull(recommend(0, set(0, new Dest("x", 0, 3))));
    }
}
