package com.renrilin.backup.retention;

/**
 * A retention policy that limits the versions of a file over time: the older the versions, the fewer are kept. Its
 * calculators are given the policy they work for.
 */
public interface ILimitVersionOverTimeRetentionPolicy extends RetentionPolicy {
}
