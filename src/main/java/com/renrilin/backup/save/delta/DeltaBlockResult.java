/*
 * Carries what cutting one file gave: the block numbers in file order, the two checksums, the
 * delta stats and an optional metadata block number. It only stores what the constructor is given
 * and hands it back.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import gnu.trove.list.array.TLongArrayList;

import java.util.Optional;

/**
 * What cutting one file into blocks gave: its block numbers in file order, the checksum of the file and of its list
 * of block checksums, the delta statistics and the block number of its metadata, if any.
 */
public class DeltaBlockResult {

	/**
	 * Stored and returned as given, not copied, so changes through getBlockNumbers show in this
	 * result. It must not be null, because toString reads its size.
	 */
	private final TLongArrayList blockNumbers;
	private final MD5Value sourceFileChecksum;
	private final MD5Value sourceBlocksChecksum;
	private final DeltaBlockStats deltaStats;
	/**
	 * May be null; getLastMetadataBlockNumber wraps it in an Optional.
	 */
	private final Long lastMetadataBlockNumber;

	public DeltaBlockResult(TLongArrayList blockNumbers, MD5Value sourceFileChecksum, MD5Value sourceBlocksChecksum,
			DeltaBlockStats deltaStats, Long lastMetadataBlockNumber) {
		this.blockNumbers = blockNumbers;
		this.sourceFileChecksum = sourceFileChecksum;
		this.sourceBlocksChecksum = sourceBlocksChecksum;
		this.deltaStats = deltaStats;
		this.lastMetadataBlockNumber = lastMetadataBlockNumber;
	}

	public TLongArrayList getBlockNumbers() {
		return blockNumbers;
	}

	public MD5Value getSourceFileChecksum() {
		return sourceFileChecksum;
	}

	public MD5Value getSourceBlocksChecksum() {
		return sourceBlocksChecksum;
	}

	public DeltaBlockStats getDeltaStats() {
		return deltaStats;
	}

	/** Empty for a new file (no earlier version) and for entries that have no metadata. */
	public Optional<Long> getLastMetadataBlockNumber() {
		return Optional.ofNullable(lastMetadataBlockNumber);
	}

	@Override
	public String toString() {
		return "DeltaBlockResult[numBlocks=" + blockNumbers.size() + ", sourceFileChecksum=" + sourceFileChecksum
				+ ", sourceBlocksChecksum=" + sourceBlocksChecksum + ", deltaStats=" + deltaStats
				+ ", lastMetadataBlockNumber=" + lastMetadataBlockNumber + "]";
	}
}
