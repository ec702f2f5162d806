/*
 * Restores a file stored in compressed form by gunzipping the retrieved data into the output file.
 * The constructor passes all its arguments to RestoreStrategy unchanged, so only the final replace
 * step differs from the base strategy.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.transport.FileType;

import java.io.File;
import java.io.IOException;

/**
 * Strategy for uncompressing the restored file.
 */
public class CompressFirstRestoreStrategy extends RestoreStrategy<MD5Value> {

	public CompressFirstRestoreStrategy(Control control, IBlockRestoreChecksumTool<MD5Value> blockRestoreChecksumTool, FileType fileType, long size,
			MD5Value checksum, File outputFile, RestoreJob restoreJob,
			ARestoreFileUtilityService fileUtilityService) {
		super(control, blockRestoreChecksumTool, fileType, size, checksum, outputFile, restoreJob, fileUtilityService);
	}
	
	@Override
	protected void replace(File inputFile, File outputFile, boolean doBuffer) throws IOException {
		// doBuffer is ignored; decompression is left to the utility service, which also receives
		// the job's Control.
		fileUtilityService.gunzip(inputFile, outputFile, getControl());
	}
}
