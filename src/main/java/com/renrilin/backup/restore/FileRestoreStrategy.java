/*
 * Pairs a numeric id with a comparator that orders file versions for restore, and exposes two
 * fixed instances: id 0 uses a comparator that always returns 1, and id 1 uses
 * FileRestoreStrategyComparatorV1. The constructor is private, so these are the only instances.
 * fromId maps a stored id back to one of them.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;

import java.util.Comparator;
import java.util.Optional;

public class FileRestoreStrategy {

    private static final int DEFAULT_ID = 0;
    private static final int V1_ID = 1;

    public static final FileRestoreStrategy DEFAULT = new FileRestoreStrategy(DEFAULT_ID,
            new DefaultFileRestoreStrategyComparator());

    public static final FileRestoreStrategy V1 = new FileRestoreStrategy(V1_ID, new FileRestoreStrategyComparatorV1());

    private final int id;

    private final Comparator<SecureFileVersion> comparator;

    private FileRestoreStrategy(int id, Comparator<SecureFileVersion> comparator) {
        this.id = id;
        this.comparator = comparator;
    }

    /**
     * Any id other than 0 or 1 gives an empty Optional rather than an exception, so callers choose
     * their own fallback.
     */
    public static Optional<FileRestoreStrategy> fromId(int id) {
        if (id == DEFAULT.getId()) {
            return Optional.of(DEFAULT);
        } else if (id == V1.getId()) {
            return Optional.of(V1);
        }
        return Optional.empty();
    }

    public int getId() {
        return id;
    }

    public Comparator<SecureFileVersion> getComparator() {
        return comparator;
    }
}
