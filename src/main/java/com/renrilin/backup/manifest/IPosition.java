/*
 * Returns an Optional rather than a sentinel offset, so callers must handle the case where there
 * is no position.
 */
package com.renrilin.backup.manifest;

import java.util.Optional;

/**
 * A position in a manifest file that follows a reader as it moves (e.g. the file manifest entry before the
 * iterator's current one); empty when there is none.
 */
public interface IPosition {

    Optional<Long> get();
}
