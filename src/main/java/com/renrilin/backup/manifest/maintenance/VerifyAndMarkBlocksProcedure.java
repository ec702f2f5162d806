/*
 * Verifies one file's blocks and, only while files are being pruned in this step, marks every
 * block the file still needs with a keep state. The verifier may cut the history back; a truncated
 * result ends the work before marking, so that file's blocks get no keep mark in this run. The
 * keep state differs between an archive and a client's manifest.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.target.MultiBlockArchive;

import gnu.trove.set.hash.TLongHashSet;

import java.util.Arrays;

/**
 * Maintenance's block step for one file: the verifier checks the blocks of its history (removing versions or the
 * file when blocks are bad), the bad blocks found are counted in the job state, and while the run prunes files
 * (reduce step 1) every block the file still uses, its metadata blocks too, is marked with the run's keep state, so
 * that step 2 removes only blocks no file uses any more.
 */
public class VerifyAndMarkBlocksProcedure {

	/** Whether the file came through whole enough to keep (false: it was removed, a bad file). */
	public static final class Result {
		private final boolean ok;

		Result(boolean ok) {
			this.ok = ok;
		}

		public boolean isOk() {
			return ok;
		}
	}

	public Result verifyAndMarkBlocks(IMultiBlockManifest bmf, IFileVerifier fileVerifier, FileHistory fileHistory,
			boolean isNoBlocksVerifyMetadata, VerifyBlocksProcedure verifyBlocksProcedure, MaintenanceJobState jobState)
			throws Exception {
		if (verifyBlocksProcedure != null) {
			// so that the bad blocks below are this file's only
			verifyBlocksProcedure.resetMyBlocks(false, -1, null);
		}
		final VerifyBlocksResult result = fileVerifier.verifyBlocks(fileHistory, isNoBlocksVerifyMetadata);
		// Takes the larger of the two counts rather than their sum, since both may report the same
		// blocks: 2 from the verifier and 3 in the procedure's set count as 3, not 5.
		final long numBadBlocks = Math.max(result.getNumBadBlocks(),
				verifyBlocksProcedure != null ? verifyBlocksProcedure.getMyBadBlocks().size() : 0);
		if (numBadBlocks > 0) {
			jobState.incrementNumBlocksFailedVerify(numBadBlocks);
		}
		if (result.isTruncated()) {
			return new Result(false);
		}
		if (jobState.isPruningFilesThisStep()) {
			// The set removes duplicates, so a metadata block that is also a data block is marked
			// once.
			final TLongHashSet blocks = new TLongHashSet();
			// Distinct blocks may be null; then only the metadata blocks are marked.
			if (result.getDistinctBlocks() != null) {
				blocks.addAll(result.getDistinctBlocks());
			}
			blocks.addAll(fileHistory.getMetadataBlockNumbers());
			final long[] numbers = blocks.toArray();
			// Marks in ascending block order.
			Arrays.sort(numbers);
			// A MultiBlockArchive uses the job's keep state; any other manifest, such as a
			// client's, uses the client keep state.
			final byte keepState = bmf instanceof MultiBlockArchive ? jobState.getKeepBlockState()
					: jobState.getKeepBlockStateForClient();
			for (long blockNumber : numbers) {
				bmf.markAsKeep(blockNumber, keepState);
			}
		}
		return new Result(true);
	}
}
