/*
 * Counts, per data pipe result, how many events of a run ended that way. Counts build up in the
 * synchronized Builder, so several threads can add to one run, and build() freezes them into a
 * copy.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;

import java.util.EnumMap;
import java.util.Map;

/**
 * What one run of a session's runner did: how many events ended with each data pipe result, and whether the run was
 * cancelled.
 */
public class RunnerResult {

	private final Map<DataPipeResult, Integer> results;
	private final boolean cancelled;

	private RunnerResult(Builder builder) {
		// The map is copied, so adds to the builder after build() leave this result unchanged.
		this.results = new EnumMap<>(builder.results);
		this.cancelled = builder.cancelled;
	}

	public int getCount(DataPipeResult result) {
		// A result that no event ended with counts as 0 rather than null.
		return results.getOrDefault(result, 0);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public String toString() {
		return "RunnerResult[" + results + (cancelled ? ", cancelled" : "") + "]";
	}

	public static class Builder {
		private final Map<DataPipeResult, Integer> results = new EnumMap<>(DataPipeResult.class);
		private boolean cancelled;

		public synchronized Builder add(DataPipeResult result) {
			// A result starts at 1 and each later add adds 1; three SUCCESS adds give SUCCESS=3.
			results.merge(result, 1, Integer::sum);
			return this;
		}

		public synchronized Builder cancelled() {
			this.cancelled = true;
			return this;
		}

		public synchronized RunnerResult build() {
			return new RunnerResult(this);
		}
	}
}
