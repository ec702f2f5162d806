/*
 * Turns an ordinary file into a ProcessedFile by running a block extractor over its contents to
 * get SHA-256 and MD5 checksums, then adding length, type, plan exclusions and per-platform
 * metadata. processFile first calls extractFromFileOrVss, which reads the live file and, only on
 * Windows, retries through a volume shadow copy when that read fails but the file still exists.
 * Both paths end in extractFromFile, which builds a new extractor from the factory using the
 * settings given to the constructor. Metadata is applied only after the data has been read, so a
 * failed read throws before any metadata lookup.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.engine.v3.vss.VSSService;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.linux.metadata.LinuxMetadataV2;
import com.renrilin.os.mac.metadata.MacMetadataV3;
import com.renrilin.os.mac.metadata.MacMetadataV4;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.win.metadata.WindowsMetadataV3;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;

class NormalFileExtractor extends AFileExtractor {
  private static final Logger log = LoggerFactory.getLogger(NormalFileExtractor.class, "V3E::");

  private final IMetadataServices metadataServices;
  private final FileUtilityService fileUtility;
  private final VSSService vssService;
  private final DataExtractor.DataExtractorRabinBlockHandler handler;
  private final BlockExtractor.BlockExtractorFactory extractorFactory;
  private final ExecutorService fileBlockingExecutorService;
  private final Control control;
  private final PlanArchiveSpec planArchiveSpec;
  private final PlanUid planUid;
  /**
   * Passed unchanged to each extractor the factory creates; what it changes is decided inside the
   * extractor.
   */
  private final boolean shouldExtractBlockData;

  public NormalFileExtractor(IMetadataServices metadataServices, FileUtilityService fileUtility, VSSService vssService,
          DataExtractor.DataExtractorRabinBlockHandler handler, BlockExtractor.BlockExtractorFactory extractorFactory,
          ExecutorService fileBlockingExecutorService, Control control, PlanArchiveSpec planArchiveSpec, PlanUid planUid, boolean shouldExtractBlockData) {
    this.metadataServices = metadataServices;

    this.fileUtility = fileUtility;
    this.vssService = vssService;
    this.handler = handler;
    this.extractorFactory = extractorFactory;
    this.fileBlockingExecutorService = fileBlockingExecutorService;
    this.control = control;
    this.planArchiveSpec = planArchiveSpec;
    this.planUid = planUid;
    this.shouldExtractBlockData = shouldExtractBlockData;
  }

  @Override
  public ProcessedFile processFile(File file, FileType type, Set<PlanUid> excludedForPlanUids) throws Exception {
    DataChecksumResult fileChecksumResult = extractFromFileOrVss(planUid, file);

    // Length comes from the original path, whichever source, live file or shadow copy, produced
    // the checksums.
    ProcessedFile.Builder builder = new ProcessedFile.Builder()
            .length(file.length())
            .fileType(type)
            .sha256(fileChecksumResult.getSha256())
            .md5(fileChecksumResult.getMd5())
            .excludedForPlanUids(excludedForPlanUids);

    applyMetadata(builder, file);
    return builder.build();
  }

  private DataChecksumResult extractFromFileOrVss(PlanUid planUid, File file) throws Exception {
    // Any exception from the direct read is caught, including ones raised by the extractor itself,
    // and the fallback is chosen by checking the file afterwards.
    try {
      log.trace("attempting extractFromFile {}", file);
      return extractFromFile(file);
    } catch (Exception e) {
      // A file that no longer exists rethrows the original exception instead of trying the shadow
      // copy.
      if (!file.exists()) {
        log.trace("file has disappeared {}", file, e);
        throw e;
      } else if (SystemProperties.isOs(Os.Windows)) {
        log.trace("attempting extractFromVss {}", file);
        return extractFromVss(planUid, file);
      } else {
        log.trace("unexpected failure, file={}", file, e);
        throw e;
      }
    }
  }

  /**
   * Reads the data from this plan's volume shadow copy; a missing shadow entry and an IOException
   * while reading it both become DataExtractorVssException naming the original path, while other
   * exceptions pass through as they are.
   */
  private DataChecksumResult extractFromVss(PlanUid planUid, File file) throws Exception {
    log.debug("File is locked, reading from VSS: {}", file.getAbsolutePath());

    Optional<VolumeShadowFile> shadowFile = vssService.getShadowFile(file, planUid);
    if (!shadowFile.isPresent()) {
      throw new DataExtractor.DataExtractorVssException("Unable to read shadow copy of file " + file.getAbsolutePath() + " (not present in shadow)");
    }

    try {
      return extractFromFile(shadowFile.get().getVssFile());
    } catch (IOException e) {
      // Only the IOException's message text is carried into the new exception.
      throw new DataExtractor.DataExtractorVssException(String.format("Unable to read shadow copy of file %s (unable to read from shadow) (%s)", file.getAbsolutePath(), e.getMessage()));
    }
  }

  /**
   * A new extractor is created on each call, so the direct attempt and the shadow retry each start
   * from scratch with the same plan spec, control, handler and executor.
   */
  private DataChecksumResult extractFromFile(File fileToExtract) throws Exception {
    return extractorFactory
            .create(fileToExtract, planArchiveSpec, control, handler, fileBlockingExecutorService, shouldExtractBlockData)
            .extract();
  }

  /**
   * Last-modified time is set before the metadata lookup, so it is kept even when getMetadata
   * returns null; in that case create time, change time and owner all stay unset.
   */
  private void applyMetadata(ProcessedFile.Builder builder, File file) {
    builder.lastMod(fileUtility.getScrubbedLastModified(file));

    AMetadata metadata = metadataServices.getMetadata(file);
    if (metadata == null) {
      return;
    }

    // The instanceof chain picks the getters for each metadata class; Linux supplies only a change
    // time, and any other subclass sets no times but still gets an owner.
    if (metadata instanceof MacMetadataV3) {
      MacMetadataV3 mmd = (MacMetadataV3)metadata;
      builder.createTime(mmd.getCreateDate());
      builder.changeTime(mmd.getAttributeModDate());
    } else if (metadata instanceof MacMetadataV4) {
      MacMetadataV4 mmd = (MacMetadataV4)metadata;
      builder.createTime(mmd.getCreationDate());
      builder.changeTime(mmd.getAttributeModificationDate());
    } else if (metadata instanceof WindowsMetadataV3) {
      WindowsMetadataV3 wmd = (WindowsMetadataV3)metadata;
      builder.createTime(wmd.getCreateDate());
      builder.changeTime(wmd.getChangeDate());
    } else if (metadata instanceof LinuxMetadataV2) {
      LinuxMetadataV2 lmd = (LinuxMetadataV2)metadata;
      builder.changeTime(lmd.getCTime());
    }

    builder.owner(fileUtility.getOwner(file.toPath()));
  }
}
