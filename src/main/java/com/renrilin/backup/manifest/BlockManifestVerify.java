package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.block.IVerifiableBlockManifest;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Level;

/**
 * Verify a block manifest: checks every block record in it. The {@link IVerifiableBlockManifest} is provided with the
 * loaded BMF from disk. If a block is encountered that is rejected, it will be removed from the BMF.
 * 
 * This also removes block anomalies: when a block number is out of order but fits just after the block before the
 * previous one, the previous block is treated as the anomaly and removed.
 * 
 */
public class BlockManifestVerify {
	private static final Logger log = LoggerFactory.getLogger(BlockManifestVerify.class);

	/**
	 * Verifies, validates, modifies the contents for consistency, and returns a count of bad removed blocks
	 * 
	 * @param bmf
	 * @param control
	 * @return
	 * @throws IOException
	 */
	public static long verify(IVerifiableBlockManifest bmf, ProgressControl control) throws IOException {
		final File path = bmf.getPath();
		log.info("Start verifying BMF. {}", path);
		Stopwatch st = new Stopwatch();
		long numBlocks = 0L;
		long numBlocksRemoved = 0L;
		long numBadBlockNum = 0L;
		long numBadState = 0L;
		long numBadType = 0L;
		long numBadSourceLen = 0L;
		long numBadBackupLen = 0L;
		long numBadBackupPos = 0L;
		long numBadSequence = 0L;
		long numOutOfOrder = 0L;
		long numAnomalies = 0L;
		long numRecords = bmf.getNumRecords();
		log.info("verify: numRecords={}; {}", numRecords, path);
		// -1 means no block has been accepted yet.
		long previousBlockNum = -1L;
		long previousRecordNum = -1L;
		long previousPreviousBlockNum = -1L;
		long numSincePrevious = 0L;

		for (long recordNum = 0L; recordNum < numRecords; recordNum++) {
			// Counts records since the last accepted block, removed and rejected ones included,
			// which widens the jump tolerance below.
			numSincePrevious++;
			
			if (control != null) {
				control.check();
				control.increment();
			}
			// Progress is logged every 100000 records, skipping record 0.
			if (recordNum % 100000 == 0L && recordNum > 0L) {
				log.info("... verifying BMF {}/{}; {}", recordNum, numRecords, path);
			}
			BlockRecord block = bmf.getBlockRecordForRecordNum(recordNum);

			long blockNumber = block.getBlockNumber();
			// Removed records are not counted in numBlocks and never become the previous block.
			if (block.isRemoved()) {
				//it's not an error to hit a removed block, we just skip it
				continue;
			}
			numBlocks++;

			try {
				BlockConfirmation.confirmBlock(block, recordNum, path);
				
				//check for a suspicious jump
				if (previousBlockNum > 0L && blockNumber > previousBlockNum + numSincePrevious + 100L) {
					confirmJump(bmf, control, block, recordNum, numRecords);
				}

				//a block number is out-of-order if its BN is not after the immediately preceding block
				if (blockNumber <= previousBlockNum) {
					//if it fits just after the block before the previous one, the previous block is the anomaly
					boolean previousIsAnAnomaly = (blockNumber > previousPreviousBlockNum) && (blockNumber < (previousPreviousBlockNum + 100L));
					if (!previousIsAnAnomaly) {
						if (log.isTraceEnabled()) {
							log.trace("verify: WARNING> Removing OUT OF ORDER block! blockNumber={}, previousBlockNum={}; {}", blockNumber, previousBlockNum, path);
						}
						throw new BlockConfirmation.BadBlock(BlockConfirmation.BadBlock.Reason.OUT_OF_ORDER);
					}

					// suspected anomaly, remove previous block from BMF
					log.warn("verify: WARNING> Removing previous ANOMALY block! blockNumber={}, previousBlockNum={}, previousPreviousBlockNum={}, previousRecordNum={}; {}", blockNumber, previousBlockNum, previousPreviousBlockNum, previousRecordNum, path);
					bmf.removeBlockForRecordNumber(previousRecordNum);
					numAnomalies++;
					numBlocksRemoved++;
					// Rolls back to the last trusted block; the step below then leaves
					// previousPreviousBlockNum as it was.
					previousBlockNum = previousPreviousBlockNum;						
				}

				previousPreviousBlockNum = previousBlockNum;
				previousBlockNum = blockNumber;
				previousRecordNum = recordNum;
				// The current block is now the reference point, so the count restarts.
				numSincePrevious = 0;
				continue;
			} catch (BlockConfirmation.BadBlock br) {
				// Reasons not listed here still lead to removal; they are just not counted.
				switch (br.getReason()) {
				case BAD_BLOCK_NUM:
					numBadBlockNum++;
					break;
				case BAD_STATE:
					numBadState++;
					break;
				case BAD_TYPE:
					numBadType++;
					break;
				case BAD_SOURCE_LENGTH:
					numBadSourceLen++;
					break;
				case BAD_BACKUP_LENGTH:
					numBadBackupLen++;
					break;
				case BAD_BACKUP_POSITION:
					numBadBackupPos++;
					break;
				case BAD_BLOCK_NUM_SEQUENCE:
					numBadSequence++;
					break;
				case OUT_OF_ORDER:
					numOutOfOrder++;
					break;
				}
				// The anchors are not updated, so the next block is compared with the last
				// accepted one.
				bmf.removeBlockForRecordNumber(recordNum);
				numBlocksRemoved++;
			}
		}
		// Raised to WARN so runs that changed the BMF stand out.
		Level lvl = (numBlocksRemoved > 0) ? Level.WARN : Level.INFO;
		log.log(lvl,
				"DONE verifying BMF - time(ms)={}, numRecords={}, numBlocks={}, numBlocksRemoved={}, numBadBlockNum={}, numBadState={}, numBadType={}, numBadSourceLen={}, numBadBackupLen={}, numBadBackupPos={}, numBadSequence={}, numOutOfOrder={}, numAnomalies={}, {}",
				st.stop(), numRecords, numBlocks, numBlocksRemoved, numBadBlockNum, numBadState, numBadType, numBadSourceLen, numBadBackupLen, numBadBackupPos, numBadSequence, numOutOfOrder, numAnomalies, bmf);
		return numBlocksRemoved;
	}

	/**
	 * Checks a jump in block numbers: the next valid block after the given one must follow it closely, otherwise the
	 * given block is rejected.
	 * @param bmf
	 * @param control
	 * @param block
	 * @param recordNum
	 * @param numRecords
	 * @throws IOException
	 * @throws BlockConfirmation.BadBlock
	 */
	private static void confirmJump(IVerifiableBlockManifest bmf, ProgressControl control, BlockRecord block, long recordNum, long numRecords) throws IOException, BlockConfirmation.BadBlock {
		final File path = bmf.getPath();
		long blockNumber = block.getBlockNumber();
		long numRemoved = 0L;
		// Scans forward only to the first valid block; that single block decides the jump.
		for (long i = (recordNum + 1L); i < numRecords; i++) {
			if (control != null) {
				control.check();
			}
			BlockRecord testBlock = bmf.getBlockRecordForRecordNum(i);
			if (testBlock.isRemoved()) {
				// Removed records widen the allowed window; rejected records are skipped without
				// widening it.
				numRemoved++;
				continue;
			}
			try {
				BlockConfirmation.confirmBlock(testBlock, i, path);
			} catch (BlockConfirmation.BadBlock br) {
				continue;
			}
			long testBlockNumber = testBlock.getBlockNumber();
			// Example: block 700 with two removed records after it; the next valid block must be
			// in 701..801.
			boolean valid = (testBlockNumber > blockNumber) && (testBlockNumber < (blockNumber + numRemoved + 100L));
			if (!valid) {
				if (log.isTraceEnabled()) {
					log.trace("confirmJump: WARNING> INVALID block sequence! block={}, testBlock={}; {}", block, testBlock, path);
				}
				throw new BlockConfirmation.BadBlock(BlockConfirmation.BadBlock.Reason.BAD_BLOCK_NUM_SEQUENCE);
			}
			// If no valid block follows, the loop ends and the jumping block is accepted.
			break;
		}
	}
}
