/*
 * The callback that extraction drives for each file; FileProcessor implements it to transform
 * blocks before they are sent.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;

/**
 * Takes what the extraction of one file gives, in order: its blocks (content and metadata), then the file's data.
 * A result that is not a success stops the file's extraction.
 */
public interface IFileProcessingDelegate {

	/**
	 * Called once per block, before handleFileData.
	 */
	DataPipeResult handleBlockData(BlockData blockData);

	DataPipeResult handleFileData(FileData fileData);
}
