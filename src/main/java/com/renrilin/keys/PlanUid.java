/*
 * Plan key built only through of(); a PlanUid and an EventUid with equal values are never equal.
 */
package com.renrilin.keys;

/**
 * Typed key: the uid of a backup plan, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class PlanUid extends ALongKey {

    private static final long serialVersionUID = 1L;

    private PlanUid(long value) {
        super(value);
    }

    public static PlanUid of(long value) {
        return new PlanUid(value);
    }
}
