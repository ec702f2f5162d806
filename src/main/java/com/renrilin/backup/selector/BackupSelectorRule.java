package com.renrilin.backup.selector;

import java.util.ArrayList;

public class BackupSelectorRule<T extends ISelectableTargetSet<T>> {

	public BackupSelectorRule() {
	}

	/**
	 * Algorithm for choosing which target set to use for backup.<br>
	 * Choose from target sets with details of backup completion and closeness of each target set.
	 * <ol>
	 * <li>Backup sets are considered in rounds by number of destinations; a set with at least that many completed
	 * destinations is skipped for the round.</li>
	 * <li>Prefer the closest incomplete target set from the available set; among equally close ones, prefer the one
	 * with the fewest remaining files to backup.</li>
	 * </ol>
	 * 
	 * @param sortedSets the backup sets to choose from
	 * @param log buffer receiving the selection log
	 * 
	 * @return the best target set to use for backup, or null if not found.
	 */
	public T getRecommended(SortedBackupSets<T> sortedSets, StringBuilder log) {
		int maxDests = sortedSets.getMaxDestinations();
		// Sets with fewer completed destinations are served first. If maxDests is below 1, no
		// round runs and null is returned.
		for (int numDestinations = 1; numDestinations <= maxDests; ++numDestinations) {
			for (IBackupSet<T> set : sortedSets.getSets()) {
				T recommended = getRecommendedForBackupSet(numDestinations, set, log);
				if (recommended != null) {
					// The first hit wins, so the order of getSets() decides among sets eligible in
					// the same round.
					return recommended;
				}
			}
		}
		return null;
	}

	private T getRecommendedForBackupSet(int numDestinations, IBackupSet<T> backupSet, StringBuilder log) {
		int numCompleted = backupSet.getNumberOfCompletedDestinations();
		// A set is skipped while its completed destinations reach the round number. For example, a
		// set with 1 completed destination is skipped in round 1 and considered from round 2 on.
		if (numCompleted >= numDestinations) {
			log.append("    SKIP SET (has enough completed destinations) numDestinations=").append(numDestinations)
					.append(", numCompleted=").append(numCompleted).append(", ").append(backupSet).append("\n");
			return null;
		}
		T recommended = null;
		// An empty list leaves recommended null, so the next set is tried.
		ArrayList<T> availableTargetSets = backupSet.getAvailableIncompleteTargetSets(log);
		for (T targetSet : availableTargetSets) {
			// check recommended
			if (recommended == null) {
				recommended = targetSet;
				if (BackupSelector.finer()) {
					log.append("    RECOMMENDED (first for set) - ").append(recommended.toId()).append("\n");
				}
			} else {
				// check completion
				int numTargetFiles = targetSet.getNumRemainingFilesToBackup();
				int numRecommendedFiles = recommended.getNumRemainingFilesToBackup();
				// compare distance; on a tie prefer fewer remaining files
				int compareDistance = targetSet.compareDistance(recommended);
				if (compareDistance == 0) {
					// On equal distance and equal remaining files, the earlier target set is kept.
					if (numTargetFiles < numRecommendedFiles) {
						recommended = targetSet;
						if (BackupSelector.finer()) {
							log.append("    RECOMMENDED (more complete for set) - ").append(targetSet.toId())
									.append("\n");
						}
					}
				} else if (compareDistance < 0) {
					// closer
					recommended = targetSet;
					if (BackupSelector.finer()) {
						log.append("    RECOMMENDED (closer for set) - ").append(targetSet.toId()).append("\n");
					}
				}
			}
		}
		return recommended;
	}

}
