/*
 * One pass over the plans' path sets decides each directory: a selected entry inside it accepts it
 * at once, and otherwise the longest entry that contains it decides. With /home selected and
 * /home/tmp deselected, /home/tmp/x is rejected and /home/docs is accepted; if /home/tmp/keep is
 * also selected, /home/tmp itself is accepted.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.io.path.PathV3;

import java.io.File;
import java.util.function.Predicate;

/**
 * Which directories under its watched paths a file watcher that watches each directory on its own (Linux) watches:
 * those whose nearest entry in the plans' path sets is selected, and a deselected one only when a selected entry
 * lies beneath it.
 */
public class BackupPathsRules implements Predicate<File> {

	private final FileActivityService fileActivityService;

	public BackupPathsRules(FileActivityService fileActivityService) {
		this.fileActivityService = fileActivityService;
	}

	@Override
	public boolean test(File dir) {
		PathV3 path = new PathV3(dir.getAbsolutePath(), true);
		PathV3 nearest = null;
		for (PathV3 entry : fileActivityService.getAllPaths()) {
			if (entry.isSelected() && path.contains(entry)) {
				return true;
			}
			// A longer compare path is a deeper entry, so the innermost entry containing the
			// directory wins; a directory under no entry is rejected.
			if (entry.contains(path) && (nearest == null
					|| entry.getComparePath().length() > nearest.getComparePath().length())) {
				nearest = entry;
			}
		}
		return nearest != null && nearest.isSelected();
	}
}
