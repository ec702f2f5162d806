/*
 * Checks content-defined chunking. A helper feeds a byte array to the block builder in fixed-size
 * pieces and collects each emitted block as a string. The test compares the block lists for the
 * same data pushed in differently sized pieces, and for data with a small edited region.
 */
package com.renrilin.backup.util;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RabinFileBlockBuilderTest {

	/** The blocks the builder cuts from data pushed in pieces of the given size, as strings. */
	private static List<String> blocks(byte[] data, int pieceSize) throws RabinBlockHandlerException {
		List<String> blocks = new ArrayList<>();
		// The handler copies the block's remaining bytes into its own array before calling
		// releaseBlock, so the stored string keeps the content whatever is done with the buffer
		// afterwards.
		try (RabinFileBlockBuilder builder = new RabinFileBlockBuilder(block -> {
			ByteBuffer buffer = block.getBlockData();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			blocks.add(Arrays.toString(bytes));
			block.releaseBlock();
		}, 1)) {
			for (int off = 0; off < data.length; off += pieceSize) {
				// The last piece is shorter when the length is no multiple of the piece size:
				// 300000 bytes in pieces of 7919 gives 37 full pieces and a final one of 6997
				// bytes.
				byte[] piece = Arrays.copyOfRange(data, off, Math.min(data.length, off + pieceSize));
				builder.push(piece);
			}
			// end is called after the last push, and the assertions on the last block rely on it
			// handing the tail over.
			builder.end();
		}
		return blocks;
	}

	@Test
	public void sameContentGivesSameBlocksAndAChangeGivesNewBlocksOnlyThere() throws Exception {
		byte[] data = new byte[300_000];
		new Random(7).nextBytes(data);
		List<String> first = blocks(data, 5000);
		assertTrue(first.size() > 5);
		// The 7919-byte pieces split the data at other offsets than the 5000-byte ones, so equal
		// lists show that cut points depend only on content.
		assertEquals(first, blocks(data, 7919));

		byte[] changed = data.clone();
		for (int i = 150_000; i < 150_100; i++) {
			changed[i] ^= 0x5a;
		}
		List<String> second = blocks(changed, 5000);
		Set<String> known = new HashSet<>(first);
		long fresh = second.stream().filter(b -> !known.contains(b)).count();
		// Flipping 100 bytes in the middle may touch one block or straddle a cut into two; every
		// other block must be one already seen.
		assertTrue("new blocks: " + fresh, fresh >= 1 && fresh <= 2);
		assertEquals(first.get(0), second.get(0));
		assertEquals(first.get(first.size() - 1), second.get(second.size() - 1));
	}
}
