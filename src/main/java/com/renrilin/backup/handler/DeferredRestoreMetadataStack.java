/*
 * Holds restored items' metadata until writes can no longer undo it. add pops and returns every
 * waiting item the new one does not lie in, then pushes it, so the stack always holds a chain of
 * enclosing folders, possibly topped by a file whose resource is being restored. getLast lets the
 * caller set a file's times again after its resource was written, and getAllAndClear flushes what
 * is left when the walk ends.
 */
package com.renrilin.backup.handler;

import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The metadata of restored files that must wait: a restore walks the tree depth first, and writing into a folder
 * (or a file's resource) changes its times, so a folder's metadata is applied only once the walk has left it. An
 * added item pops the items it does not lie in (they are ready to apply, deepest first) and is pushed.
 */
class DeferredRestoreMetadataStack {

	private final Deque<MetadataItem> stack = new ArrayDeque<>();

	/**
	 * Pushes the item; returns the items that are done with (neither a folder the item lies in nor the file whose
	 * resource the item is).
	 */
	List<MetadataItem> add(MetadataItem item) {
		List<MetadataItem> toApply = new ArrayList<>();
		File file = item.getOutputFile();
		// actual is non-null only for a resource item; it lets such an item stop at the file it
		// belongs to.
		File actual = file instanceof ResourceFile ? ((ResourceFile) file).getActualFile() : null;
		while (!stack.isEmpty()) {
			File top = stack.peek().getOutputFile();
			// Example: with /a/b on top of /a, adding /a/c pops /a/b, stops at /a and pushes /a/c,
			// so /a/b is returned for applying.
			if (top.equals(actual) || isInside(file, top)) {
				break;
			}
			toApply.add(stack.pop());
		}
		stack.push(item);
		return toApply;
	}

	/** The last item when it is the file whose resource was restored last (its times must be set again), else null. */
	MetadataItem getLast(ResourceFile lastOutputFile) {
		MetadataItem last = stack.peek();
		return last != null && last.getOutputFile().equals(lastOutputFile.getActualFile()) ? last : null;
	}

	/** Every waiting item, deepest first; the stack is left empty. */
	List<MetadataItem> getAllAndClear() {
		// ArrayDeque iterates from the head, which holds the last pushed item, so the list comes
		// out deepest first.
		List<MetadataItem> all = new ArrayList<>(stack);
		stack.clear();
		return all;
	}

	void clear() {
		stack.clear();
	}

	int size() {
		return stack.size();
	}

	private static boolean isInside(File file, File folder) {
		String folderPath = folder.getPath();
		String path = file.getPath();
		// The separator is appended so that /a/bc does not count as inside /a/b; the test is a
		// plain string prefix on the paths as given, without normalizing them.
		return path.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
	}
}
