/*
 * Callers register groups with addGroup, then send each value through update, which passes it to
 * the named statistic and, once the group's interval has passed, writes one info line. Each
 * group's lastLogged is checked and set under that group's lock.
 */
package com.renrilin.utils.stats;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Groups of statistics, each logged (one line: group, then name=value of each statistic) at most once per its
 * interval, when a value of the group comes in after the interval has passed.
 */
public class C42StatAggregator {

	private static final Logger log = LoggerFactory.getLogger(C42StatAggregator.class);

	private static final class Group {
		final long intervalMs;
		final Map<String, C42Stat> stats = new LinkedHashMap<>();
		/**
		 * Starts at creation, so the first line comes one interval after addGroup.
		 */
		long lastLogged = System.currentTimeMillis();

		Group(long intervalMs) {
			this.intervalMs = intervalMs;
		}
	}

	private final Map<String, Group> groups = new ConcurrentHashMap<>();

	/**
	 * Stats keep the order given; a group name used again replaces the old group.
	 */
	public void addGroup(String group, long intervalMs, C42Stat... stats) {
		Group g = new Group(intervalMs);
		for (C42Stat stat : stats) {
			g.stats.put(stat.getName(), stat);
		}
		groups.put(group, g);
	}

	public void update(String group, String name, double value) {
		Group g = groups.get(group);
		if (g == null) {
			// A value for an unknown group is dropped; a value with an unknown name in a known
			// group can still trigger the line.
			return;
		}
		C42Stat stat = g.stats.get(name);
		if (stat != null) {
			stat.update(value);
		}
		long now = System.currentTimeMillis();
		synchronized (g) {
			// Checking and setting under one lock lets only one thread log per interval; the
			// values are read after the lock is released.
			if (now - g.lastLogged < g.intervalMs) {
				return;
			}
			g.lastLogged = now;
		}
		StringBuilder line = new StringBuilder(group);
		for (C42Stat s : g.stats.values()) {
			line.append(' ').append(s.getName()).append('=').append(String.format("%.2f", s.value(now)));
		}
		log.info(line.toString());
	}
}
