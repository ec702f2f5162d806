/*
 * Orders computers: those whose guid is among the set's destinations come first, by their position
 * there; the rest follow by name, ignoring case.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.ComputerModel;
import com.renrilin.backup.config.BackupSetConfig;

import java.util.Comparator;
import java.util.List;

/**
 * The order of a backup set's destination rows: the set's destinations first, in the set's order, then the other
 * computers by name.
 */
public class BackupDestinationComparator implements Comparator<ComputerModel> {

	private final List<Long> destinations;

	public BackupDestinationComparator(BackupSetConfig set) {
		this.destinations = set.destinations.keySet();
	}

	public int compare(ComputerModel a, ComputerModel b) {
		final int ia = destinations.indexOf(a.getGuid());
		final int ib = destinations.indexOf(b.getGuid());
		if (ia >= 0 || ib >= 0) {
			// One listed and one not: the listed one goes first. With ia = -1 and ib = 2 this
			// returns 1, so b comes before a.
			return ia < 0 ? 1 : ib < 0 ? -1 : Integer.compare(ia, ib);
		}
		return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
	}
}
