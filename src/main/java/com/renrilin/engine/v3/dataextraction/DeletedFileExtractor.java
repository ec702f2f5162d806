/*
 * The extractor for files recorded as deletes. It never reads the file on disk and builds a
 * ProcessedFile of the given type with a modified time of 0 and a null SHA-256, keeping the
 * excluded plans.
 */
package com.renrilin.engine.v3.dataextraction;

import com.renrilin.backup.manifest.Version;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.fileprocessing.ProcessedFile;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.io.File;
import java.util.Set;

/**
 * A file that is gone (or excluded, or seen under another case): its version is a delete, marked by the
 * {@link Version#DELETED} checksum, with no length and no content.
 */
class DeletedFileExtractor extends AFileExtractor {

	@Override
	public ProcessedFile processFile(File file, FileType type, Set<PlanUid> excludedForPlanUids) {
		return new ProcessedFile.Builder().fileType(type).length(0L).lastMod(0L).md5(Version.DELETED)
				.sha256(SHA256Value.createNull()).excludedForPlanUids(excludedForPlanUids).build();
	}
}
