/*
 * Hands each scan stats object to the per-set model that ScanStatsModel.getInstance returns,
 * ignoring null stats and stats without a backup set id.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.path.ScanStats;

/**
 * The scan stats the service sends, each handed to the scan stats model of its backup set (ScanStatsModel).
 */
public class ScanStatsCollection extends Model {

	/**
	 * Gives the stats to their backup set's model; stats naming no backup set are dropped.
	 */
	public void setScanStats(ScanStats stats) {
		if (stats != null && stats.getBackupSetId() != null) {
			ScanStatsModel.getInstance(stats.getBackupSetId()).setScanStats(stats);
		}
	}
}
