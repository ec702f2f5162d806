package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Backup sets keyed by id. values() always returns them in BackupSetsComparator order.
 */
public class BackupSetsConfigMap extends ConfigMap<Long, BackupSetConfig> {
    private static final long serialVersionUID = -6706543425270396210L;

    private boolean convertVariables;
    private String userHome;

    public BackupSetsConfigMap() {
        // Every new map starts with the default set (id DEFAULT_ID, no name). This means the map
        // is never empty at construction.
        if (isEmpty()) {
            addNewDefaultBackupSet(null);
        }
    }

    /**
     * Value in sorted order
     *
     * @see java.util.Map#values()
     */
    @Override
    public synchronized List<BackupSetConfig> values() {
        // Sorts the list returned by super.values() in place and returns that same list.
        List<BackupSetConfig> values = super.values();
        Collections.sort(values, new BackupSetsComparator());
        return values;
    }

    //
    // CLASS METHODS
    //

    public BackupSetConfig getHighestPriorityBackupSet() {
        List<BackupSetConfig> sets = values();
        // After the ascending sort, the smallest priority number comes first, and here that counts
        // as highest. Returns null when the map is empty.
        return (sets.size() > 0) ? sets.get(0) : null;
    }

    /**
     * @return the highest-priority set that backs up to the destination, or null when none does
     */
    public BackupSetConfig getHighestPriorityBackupSet(Long destinationGuid) {
        for (BackupSetConfig set : values()) {
            if (set.isDestination(destinationGuid)) {
                return set;
            }
        }
        return null;
    }

    public Optional<BackupSetConfig> getBackupSetById(long id) {
        return Optional.ofNullable(get(id));
    }

    public Integer getLowestPriority() {
        List<BackupSetConfig> sets = values();
        // If the map is empty, this throws IndexOutOfBoundsException. The constructor's default
        // set normally prevents that.
        BackupSetConfig lastSet = sets.get(sets.size() - 1);
        return lastSet.priority.getValue();
    }

    public long getBackupSetPathsLastModifiedSum() {
        long lastModSum = 0;
        // The sum is only a rough fingerprint, because different timestamps can give the same
        // total. Every set must have a lastModified value, since it is unboxed.
        for (BackupSetConfig b : values()) {
            long lastMod = b.backupPaths.lastModified.getValue();
            lastModSum += lastMod;
        }
        return lastModSum;
    }

    /**
     * As getBackupSetPathsLastModifiedSum(), over the sets that back up to the destination.
     */
    public long getBackupSetPathsLastModifiedSum(long destinationGuid) {
        long lastModSum = 0;
        for (BackupSetConfig b : values()) {
            if (b.isDestination(destinationGuid)) {
                lastModSum += b.backupPaths.lastModified.getValue();
            }
        }
        return lastModSum;
    }

    /**
     * Is there a backup set, which has the destination identified in it.
     *
     * @param guid The guid to check for.
     * @return True if it exists on any set, otherwise false.
     */
    public boolean isDestination(long guid) {
        for (BackupSetConfig set : values()) {
            if (set.isDestination(guid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the backup set ids associated with a specified destination
     *
     * @param guid The guid to check for.
     * @return The backup sets the specified destination is associated with.
     */
    public Set<Long> getSetsForDestination(long guid) {
        Set<Long> setIds = new HashSet<Long>();
        for (BackupSetConfig set : values()) {
            if (set.isDestination(guid)) {
                setIds.add(set.getId());
            }
        }
        return setIds;
    }

    /**
     * Is there any set that is ready for backup.
     *
     * @return True if there is a backup set that has one or more destinations and one or more backup paths, otherwise false.
     */
    public boolean isReadyForBackup() {
        for (BackupSetConfig set : values()) {
            if (set.isReadyForBackup()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add a destination to all the backup sets in which it is to be used.
     *
     * @param destinationGuid GUID of destination to add
     * @return True if this would cause some change to the config, elsewise False.
     */
    public boolean addDestination(Long destinationGuid) {
        boolean added = false;
        for (BackupSetConfig set : values()) {
            // The |= operator does not short-circuit, so every set gets the destination even after
            // one add returns true.
            added |= set.destinations.add(new DestinationConfig(destinationGuid));
        }
        return added;
    }

    /**
     * Remove a destination from all the backup sets in which it is used.
     *
     * @param destinationGuid GUID of destination to remove
     * @return True if this would cause some change to the config, elsewise False.
     */
    public boolean removeDestination(Long destinationGuid) {
        boolean removed = false;
        for (BackupSetConfig set : values()) {
            // Same as in addDestination: every set is visited, not just the first one that
            // matches.
            removed |= set.destinations.remove(destinationGuid);
        }
        return removed;
    }

    /**
     * Create the default backup set for the application.
     *
     * @param name Name of the new default backup set.
     * @return The default backup set config.
     */
    public BackupSetConfig addNewDefaultBackupSet(String name) {
        // This check runs only when assertions are enabled. Without them, an existing default set
        // can be replaced.
        assert !containsKey(BackupSetConfig.DEFAULT_ID);

        return addNewBackupSet(BackupSetConfig.DEFAULT_ID, name);
    }

    /**
     * Create a new backup set for the application.
     *
     * @param name Name of the new backup set.
     * @return The new backup set config.
     */
    public BackupSetConfig addNewBackupSet(String name) {
        return addNewBackupSet(UniqueId.generateId(), name);
    }

    /**
     * Create a copy of another Backupset.
     *
     * @param name Name of the new backup set.
     * @param orig BackupSetConfig to be copied
     * @return The new backup set config.
     */
    public BackupSetConfig addNewCopyOfABackupSet(String name, BackupSetConfig orig) {
        BackupSetConfig copy = orig.getCopy();

        // A new id keeps the copy from overwriting orig under the same key.
        copy.setId(UniqueId.generateId());
        copy.name.setValue(name);

        // addNewSet assigns the priority, so the copy's priority from orig is replaced.
        addNewSet(copy);

        return copy;
    }

    BackupSetConfig addNewBackupSet(Long backupSetId, String name) {
        BackupSetConfig set = new BackupSetConfig(backupSetId, name);

        // add default excludes (patterns) from the default backup set, if this isn't the default one.
        BackupSetConfig defaultSet = get(BackupSetConfig.DEFAULT_ID);
        if (defaultSet != null) {
            set.backupPaths.systemExcludes.getValue().addPatterns(defaultSet.backupPaths.systemExcludes.getValue());
            set.backupPaths.visibleSystemExcludes.getValue().addPatterns(
                    defaultSet.backupPaths.visibleSystemExcludes.getValue());
            set.backupPaths.manualFileWatchPatterns.getValue().addPatterns(
                    defaultSet.backupPaths.manualFileWatchPatterns.getValue());
        }

        addNewSet(set);

        return set;
    }

    private void addNewSet(BackupSetConfig set) {
        add(set);

        // The priority is set after add so size() includes the new set. For example, with 2 sets
        // already present, the new one gets 3 and sorts last. Priorities are never renumbered, so
        // values can repeat after removals, and ties fall back to the name.
        set.priority.setValue(size());
    }

    /**
     * Adds entry, but converts the variables in path set - if turned on
     *
     * @see com.renrilin.config.ConfigMap#addEntry(com.renrilin.config.IConfigCollectionComponent)
     */
    @Override
    protected synchronized boolean addEntry(BackupSetConfig v) {
        boolean added = super.addEntry(v);
        // Conversion happens only for an entry that was actually added, and only after
        // convertVariables has turned the flag on.
        if (added && convertVariables) {
            v.backupPaths.pathSet.convertVariables(userHome);
        }
        return added;
    }

    public void convertVariables(String userHome) {
        // The flag and userHome are kept so that sets added later are converted in addEntry with
        // the same home.
        this.convertVariables = true;
        this.userHome = userHome;
        for (BackupSetConfig set : values()) {
            set.backupPaths.pathSet.convertVariables(userHome);
        }
    }

    //
    // INNER CLASSES
    //

    public static class BackupSetsComparator implements Comparator<BackupSetConfig> {

        /**
         * Compares the priority config items. Primary sort is priority. Secondary sort is name.
         *
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        @Override
        public int compare(BackupSetConfig o1, BackupSetConfig o2) {

            // A null set, or one without a priority, sorts after one that has a value.
            if (o2 == null || !o2.priority.hasValue()) {
                return -1;
            } else if (o1 == null || !o1.priority.hasValue()) {
                return 1;
            } else if (!o1.priority.equals(o2.priority)) {
                return o1.priority.getValue().compareTo(o2.priority.getValue());
            } else {
                // When priorities are equal, the name breaks the tie.
                return LangUtils.compare(o1.name.getValue(), o2.name.getValue(), false);
            }
        }
    }

}
