/*
 * Collects the versions of one file in the order they are added, behind the object's lock; add and
 * addAll append with duplicates kept, and getVersions hands out a new list, so a caller can
 * iterate it while other threads keep adding.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The versions of one file that answer an all-versions query, in the order added.
 */
public class VersionSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Version> versions = new ArrayList<Version>();

    public synchronized void add(Version version) {
        versions.add(version);
    }

    public synchronized void addAll(Collection<Version> versions) {
        // Appends in the given collection's iteration order.
        this.versions.addAll(versions);
    }

    /**
     * @return a copy of the versions
     */
    public synchronized List<Version> getVersions() {
        return new ArrayList<Version>(versions);
    }

    @Override
    public synchronized String toString() {
        return "VersionSet[size=" + versions.size() + "]";
    }
}
