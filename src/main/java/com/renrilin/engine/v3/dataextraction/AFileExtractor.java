/*
 * The base of the per-kind file extractors. Each extractor turns a file and its type into a
 * ProcessedFile, and can stop early with a FileProcessorException carrying the DataPipeResult the
 * pipe should report.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.io.File;
import java.util.Set;

/**
 * Extracts one kind of file (deleted, directory, symlink, special, normal): what the file is, for its version.
 */
abstract class AFileExtractor {

	/**
	 * excludedForPlanUids names the plans that exclude this file and is carried into the result.
	 */
	public abstract ProcessedFile processFile(File file, FileType type, Set<PlanUid> excludedForPlanUids) throws Exception;

	/**
	 * Ends an extraction with the result the extractor chose.
	 */
	static class FileProcessorException extends Exception {

		private static final long serialVersionUID = 1L;
		private final DataPipeResult result;

		FileProcessorException(DataPipeResult result) {
			// The message is the result's name, such as FILE_ERROR, or "null" when no result was
			// given.
			super(String.valueOf(result));
			this.result = result;
		}

		DataPipeResult getResult() {
			return result;
		}
	}
}
