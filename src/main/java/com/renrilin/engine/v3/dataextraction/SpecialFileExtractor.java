/*
 * Records a special file by taking its checksum from the path through DataChecksummer rather than
 * streaming content blocks, and reports it with a fixed length of zero.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;

import java.io.File;
import java.util.Set;

class SpecialFileExtractor extends AFileExtractor {
  private static final Logger log = LoggerFactory.getLogger(SpecialFileExtractor.class, "V3E::");

  private final FileUtilityService fileUtility;
  private final PlanArchiveSpec planArchiveSpec;

  public SpecialFileExtractor(FileUtilityService fileUtility, PlanArchiveSpec planArchiveSpec) {
    this.fileUtility = fileUtility;
    this.planArchiveSpec = planArchiveSpec;
  }

  @Override
  public ProcessedFile processFile(final File file, final FileType type, Set<PlanUid> excludedForPlanUids) throws Exception {
    // An unsuccessful checksum becomes a FileProcessorException carrying APPLICATION_ERROR, so no
    // ProcessedFile is built without checksums.
    DataChecksumResult specialFileChecksumResult = DataChecksummer.sourceFileChecksumForSpecialFile(file.getPath(), planArchiveSpec);
    if (!specialFileChecksumResult.isSuccessful()) {
      log.error("Getting source file checksum was unsuccessful, fileType={} filePath={}", type, file.getAbsolutePath());
      throw new FileProcessorException(DataPipeResultAccumulator.DataPipeResult.APPLICATION_ERROR);
    }
    // Apart from the checksums, only the scrubbed last-modified time is recorded; no create time,
    // change time or owner is set.
    return new ProcessedFile.Builder()
            .lastMod(fileUtility.getScrubbedLastModified(file))
            .length(0L)
            .fileType(type)
            .sha256(specialFileChecksumResult.getSha256())
            .md5(specialFileChecksumResult.getMd5())
            .excludedForPlanUids(excludedForPlanUids)
            .build();
  }
}
