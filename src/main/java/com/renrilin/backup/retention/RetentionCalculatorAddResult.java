package com.renrilin.backup.retention;

/**
 * What a retention calculator did with a version added to it.
 */
public enum RetentionCalculatorAddResult {

    /** The version took its slice from no version or an older one; it is kept unless a newer one takes the slice. */
    ADDED,

    /** The slice of the version already holds a version as new or newer: the version added is to be removed. */
    ADDED_WITH_DROP,

    /** The version lies outside the limited ranges, or in a range that keeps every version: it is kept. */
    KEEP_IT
}
