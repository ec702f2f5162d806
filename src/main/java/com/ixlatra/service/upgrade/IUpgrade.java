/*
 * An upgrade implements either the CPService-taking pair or the no-argument pair; by default the
 * first pair forwards to the second, which throws UnsupportedOperationException, so a class
 * overriding neither fails on its first call.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

public interface IUpgrade {
    /**
     * Check if this upgrade has already been applied.
     *
     * @return true if the upgrade has already been applied.
     */
    default boolean isAlreadyApplied(CPService csp) {
        return isAlreadyApplied();
    }

    /**
     * Run the upgrade.
     */
    default void run(CPService csp) {
        // The restart flag returned by run() is dropped on this path.
        run();
    }

    /**
     * The form of the upgrades that Guice builds from the UpgradeModule (their members injected): an upgrade
     * implements either this pair or the pair above.
     */
    default boolean isAlreadyApplied() {
        throw new UnsupportedOperationException(getClass().getName() + " runs with the service");
    }

    /**
     * @return true when the service must restart for the upgrade to take effect
     */
    default boolean run() {
        throw new UnsupportedOperationException(getClass().getName() + " runs with the service");
    }
}
