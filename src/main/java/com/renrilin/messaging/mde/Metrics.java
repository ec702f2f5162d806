/*
 * Keeps a running count, sum, min and max of the added values; each statistic stays empty until
 * the first value arrives.
 */
package com.renrilin.messaging.mde;

import java.util.Optional;

/**
 * Count, min, max and average of the values added.
 */
class Metrics {

    private long totalCount;
    private long total;
    /**
     * Min and max start at the opposite extremes so the first value replaces both.
     */
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    void addValue(long value) {
        totalCount++;
        total += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    long getTotalCount() {
        return totalCount;
    }

    Optional<Long> getMin() {
        return totalCount == 0 ? Optional.empty() : Optional.of(min);
    }

    Optional<Long> getMax() {
        return totalCount == 0 ? Optional.empty() : Optional.of(max);
    }

    Optional<Long> getAverage() {
        // Integer division truncates: the values 1, 2 and 2 give a total of 5 over 3, so the
        // average is 1.
        return totalCount == 0 ? Optional.empty() : Optional.of(total / totalCount);
    }
}
