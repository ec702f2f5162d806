/*
 * Builds the processed-file record for a directory without reading any of its contents. The
 * checksum is computed from the path string and the plan's archive spec. If checksumming fails, a
 * FileProcessorException carrying an application error ends processing, and DataExtractor.extract
 * returns that result.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.dataextraction.DataChecksumResult;
import com.renrilin.dataextraction.DataChecksummer;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;
import com.renrilin.transport.FileType;

import java.io.File;
import java.util.Set;

class DirectoryExtractor extends AFileExtractor {

	private static final Logger log = LoggerFactory.getLogger(DirectoryExtractor.class, "V3E::");

	private final FileUtilityService fileUtility;
	private final PlanArchiveSpec planArchiveSpec;

	public DirectoryExtractor(FileUtilityService fileUtility, PlanArchiveSpec planArchiveSpec) {
		this.fileUtility = fileUtility;
		this.planArchiveSpec = planArchiveSpec;
	}

	@Override
	public ProcessedFile processFile(File file, FileType type, Set<PlanUid> excludedForPlanUids) throws Exception {

		// get the source file checksum
		DataChecksumResult directoryChecksumResult = DataChecksummer.sourceFileChecksumForDirectory(file.getPath(),
				planArchiveSpec);
		if (!directoryChecksumResult.isSuccessful()) {
			log.error("Getting source file checksum for directory was unsuccessful");
			throw new FileProcessorException(DataPipeResult.APPLICATION_ERROR);
		}

		// Length is always zero for a directory, so the hashes and the scrubbed last-modified time
		// are the only content-derived fields.
		return new ProcessedFile.Builder()
				.lastMod(fileUtility.getScrubbedLastModified(file))
				.length(0L)
				.fileType(type)
				.sha256(directoryChecksumResult.getSha256())
				.md5(directoryChecksumResult.getMd5())
				.excludedForPlanUids(excludedForPlanUids)
				.build();
	}

}
