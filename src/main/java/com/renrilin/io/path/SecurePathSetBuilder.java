/*
 * Builds a SecurePathSet by rewriting each entry's path and keeping its directory flag and
 * selection; the plan uid and undetermined flag are dropped.
 */
package com.renrilin.io.path;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Turns the backup paths into the form the destination compares them in: each name of a path is replaced by the
 * file id of the path up to it, root first (e.g. "/home/joe/" gives "id(/)/id(/home)/id(/home/joe)/"), which is how
 * the file manifest builds an entry's compare path from its parent ids. Selected and deselected entries stay so.
 */
public final class SecurePathSetBuilder {

	private SecurePathSetBuilder() {
	}

	public static SecurePathSet buildSecurePathSet(PathSet pathSet) {
		final SecurePathSet secure = new SecurePathSet();
		for (Path path : pathSet.getAllPaths()) {
			secure.addPath(new Path(getSecurePath(path), path.isDirectory()).setSelected(path.isSelected()));
		}
		return secure;
	}

	private static String getSecurePath(Path path) {
		final Deque<String> names = new ArrayDeque<String>();
		// Walks up from the path to its root, pushing each id on the front. E.g. "/home/joe/"
		// pushes the ids of "/home/joe", "/home" and "/", so the join lists them root first. The
		// result has no trailing '/'; Path adds one for a directory.
		for (String safePath = path.getSafePath(); safePath != null;) {
			names.push(FileId.getFileId(safePath).toString());
			final String parent = Path.getParentPath(safePath);
			safePath = parent != null ? Path.getSafePath(parent) : null;
		}
		return String.join("/", names);
	}
}
