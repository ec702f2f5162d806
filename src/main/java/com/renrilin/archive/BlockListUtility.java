/*
 * buildInstructions encodes a new list against the previous one and buildBlockList decodes it
 * against that same list; both let the Control check every CHECK_INTERVAL entries.
 */
package com.renrilin.archive;

import com.renrilin.io.Control;
import com.renrilin.io.ControlException;

import java.util.Arrays;

/**
 * The block info of a version: the instructions that turn the previous version's block list into this version's.
 * <p>
 * A block list (all block numbers, none negative) is its own block info: it is what a version with no previous list
 * stores. Otherwise the block info starts with the primary length number, -(length + 1) of the new list, followed by
 * entries in order of the new list: a block number (0 or more) stands for itself; a negative entry -k (a range
 * indicator) takes the next k blocks of the previous list at the same positions. An unchanged list is thus two longs,
 * {-(n + 1), -n}.
 */
public final class BlockListUtility {

	private static final int CHECK_INTERVAL = 10000;

	private BlockListUtility() {
	}

	/**
	 * @param prevBlockList the previous version's block list, or null to store the new list as it is
	 * @param thisBlockList the new version's block list
	 */
	public static long[] buildInstructions(Control control, long[] prevBlockList, long[] thisBlockList) throws ControlException {
		// A null new list is encoded as an empty one.
		final long[] list = thisBlockList != null ? thisBlockList : new long[0];
		if (prevBlockList == null) {
			// A clone, so the result does not share the caller's array.
			return list.clone();
		}
		// Sized for the worst case, the header plus one entry per block, then trimmed.
		final long[] info = new long[list.length + 1];
		int n = 0;
		info[n++] = -(list.length + 1L);
		int i = 0;
		while (i < list.length) {
			check(control, i);
			int run = 0;
			// Counts equal blocks at the same positions, stopping at the shorter list's end; prev
			// {4,5,6} and new {4,9,6,7} give {-5,-1,9,-1,7}.
			while (i + run < list.length && i + run < prevBlockList.length && list[i + run] == prevBlockList[i + run]) {
				run++;
			}
			if (run > 0) {
				info[n++] = -run;
				i += run;
			} else {
				info[n++] = list[i++];
			}
		}
		return Arrays.copyOf(info, n);
	}

	/**
	 * Applies the block info to the previous version's block list.
	 *
	 * @return the new version's block list
	 */
	public static long[] buildBlockList(Control control, long[] existingBlockList, long[] blockInfo) throws ControlException {
		if (blockInfo.length == 0) {
			return new long[0];
		}
		// A non-negative first entry marks a plain list; the header is at most -1, so {-1} is an
		// encoded empty list.
		if (blockInfo[0] >= 0) {
			return blockInfo.clone();
		}
		final long[] list = new long[(int) (-blockInfo[0] - 1)];
		int pos = 0;
		for (int k = 1; k < blockInfo.length; k++) {
			check(control, k);
			final long entry = blockInfo[k];
			if (entry >= 0) {
				list[pos++] = entry;
			} else {
				final int run = (int) -entry;
				// Copies from the same positions of the previous list; {-5,-1,9,-1,7} applied to
				// {4,5,6} rebuilds {4,9,6,7}.
				System.arraycopy(existingBlockList, pos, list, pos, run);
				pos += run;
			}
		}
		if (pos != list.length) {
			throw new IllegalStateException("Block info gives " + pos + " blocks, expected " + list.length);
		}
		return list;
	}

	private static void check(Control control, int count) throws ControlException {
		// Count 0 also passes, so the very first entry triggers a check.
		if (control != null && count % CHECK_INTERVAL == 0) {
			control.check();
		}
	}
}
