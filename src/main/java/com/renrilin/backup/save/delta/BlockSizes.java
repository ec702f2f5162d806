/*
 * Keeps the block sizes a file is cut with, the default first and then the other sizes, in one
 * fixed array. There is always at least the default size.
 */
package com.renrilin.backup.save.delta;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The block sizes a file is cut with (IBackupRule.getBlockSizes): the first is the default size, the others are the
 * smaller sizes the rolling match also tries.
 */
public final class BlockSizes implements Iterable<Integer> {

	private final int[] sizes;

	public BlockSizes(int defaultBlockSize, int... otherBlockSizes) {
		// Copies the varargs into a new array, so later changes to the caller's array do not reach
		// this object.
		this.sizes = new int[1 + otherBlockSizes.length];
		this.sizes[0] = defaultBlockSize;
		System.arraycopy(otherBlockSizes, 0, this.sizes, 1, otherBlockSizes.length);
	}

	/** The default block size. */
	public int first() {
		return sizes[0];
	}

	public int size() {
		return sizes.length;
	}

	@Override
	public Iterator<Integer> iterator() {
		// Boxes each size as an Integer; the iterator cannot remove elements.
		return Arrays.stream(sizes).iterator();
	}

	@Override
	public String toString() {
		return "BlockSizes" + Arrays.toString(sizes);
	}
}
