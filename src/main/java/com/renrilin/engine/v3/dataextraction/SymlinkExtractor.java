/*
 * Backs up a symbolic link by reading its target path, checksumming the target text as one block
 * and passing that block to the file-processing delegate, then returns a ProcessedFile whose
 * length is the byte count of the target. A null readlink result gives FILE_ERROR, an unsuccessful
 * checksum gives APPLICATION_ERROR, and a failed delegate result is thrown with that same result.
 * The checksum is also kept in a field, so getChecksumResult can hand it out after processFile has
 * run.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.fileprocessing.BlockData;
import com.renrilin.engine.v3.fileprocessing.IFileProcessingDelegate;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Set;

class SymlinkExtractor extends AFileExtractor {
  private static final Logger log = LoggerFactory.getLogger(SymlinkExtractor.class, "V3E::");

  private final FileUtilityService fileUtility;
  private final PlanArchiveSpec planArchiveSpec;
  private final IFileProcessingDelegate fileProcessingDelegate;
  /**
   * Holds the result of the most recent processFile call that reached the checksum step, including
   * an unsuccessful one.
   */
  private DataChecksumResult symlinkChecksumResult;

  public SymlinkExtractor(FileUtilityService fileUtility, PlanArchiveSpec planArchiveSpec, IFileProcessingDelegate fileProcessingDelegate) {
    this.fileUtility = fileUtility;
    this.planArchiveSpec = planArchiveSpec;
    this.fileProcessingDelegate = fileProcessingDelegate;
  }

  @Override
  public ProcessedFile processFile(final File file, final FileType type, Set<PlanUid> excludedForPlanUids) throws Exception {
    String symlink = fileUtility.readlink(file);

    if (symlink == null) {
      log.warn("Non-deleted file cannot be read. path={}", file.getAbsolutePath());
      throw new FileProcessorException(DataPipeResultAccumulator.DataPipeResult.FILE_ERROR);
    }

    // getBytes() uses the platform default charset, so the length and checksums of the same target
    // text can differ between systems with different defaults.
    final byte[] symlinkData = symlink.getBytes();
    symlinkChecksumResult = DataChecksummer.sourceBlockChecksum(symlinkData, planArchiveSpec);
    if (!symlinkChecksumResult.isSuccessful()) {
      log.error("Getting source file checksum for symlink was unsuccessful");
      throw new FileProcessorException(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
    }
    // The whole target is one block, marked neither deduplicated nor metadata, and its source
    // checksum is the MD5 of the target bytes.
    BlockData symlinkBlockInfo =
        new BlockData.Builder()
            .sourceBlock(ByteBuffer.wrap(symlinkData))
            .sourceLength(symlinkData.length)
            .sourceChecksum(symlinkChecksumResult.getMd5())
            .isDeduplicated(false)
            .isMetadata(false)
            .build();

    // The symlink target is handed on like an ordinary file data block
    DataPipeResultAccumulator.DataPipeResult result = fileProcessingDelegate.handleBlockData(symlinkBlockInfo);

    if (!result.isSuccess()) {
      log.info("Symlink block handling failed. {}, result={}", symlinkBlockInfo, result);
      throw new FileProcessorException(result);
    }

    // Length is the byte count of the target text; for example, a link pointing to /tmp/a gives 6.
    return new ProcessedFile.Builder()
            .lastMod(fileUtility.getScrubbedLastModified(file))
            .length(symlinkData.length)
            .fileType(type)
            .sha256(symlinkChecksumResult.getSha256())
            .md5(symlinkChecksumResult.getMd5())
            .excludedForPlanUids(excludedForPlanUids)
            .build();
  }

  /**
   * Null means no link has been checksummed yet; an unsuccessful value remains when processFile
   * stored a failed checksum and then threw.
   */
  public DataChecksumResult getChecksumResult() throws FileProcessorException {
    if (symlinkChecksumResult == null || !symlinkChecksumResult.isSuccessful()) {
      log.error("Getting source file checksum for symlink was unsuccessful");
      throw new FileProcessorException(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
    }
    return symlinkChecksumResult;
  }
}
