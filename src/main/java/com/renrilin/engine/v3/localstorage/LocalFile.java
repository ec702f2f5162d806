package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.fileactivity.MetadataChecksum;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the engine's local file view holds about one file: its type, last modified time and length as last seen,
 * whether it was deleted, whether its parent path is untracked, the plans that exclude it and its metadata checksum.
 */
public class LocalFile {

	private final FileType fileType;
	private final long lastModified;
	private final long length;
	private final boolean untrackedParentPath;
	private final boolean deletedEvent;
	private final Set<PlanUid> excludedForPlanUids;
	private final MetadataChecksum metadataChecksum;

	public LocalFile(FileType fileType, long lastModified, long length, boolean untrackedParentPath, boolean deletedEvent,
			Set<PlanUid> excludedForPlanUids, MetadataChecksum metadataChecksum) {
		this.fileType = fileType;
		this.lastModified = lastModified;
		this.length = length;
		this.untrackedParentPath = untrackedParentPath;
		this.deletedEvent = deletedEvent;
		this.excludedForPlanUids = Collections.unmodifiableSet(new HashSet<>(excludedForPlanUids));
		this.metadataChecksum = metadataChecksum;
	}

	public FileType getFileType() {
		return fileType;
	}

	public long getLastModified() {
		return lastModified;
	}

	public long getLength() {
		return length;
	}

	public boolean isUntrackedParentPath() {
		return untrackedParentPath;
	}

	public boolean isDeletedEvent() {
		return deletedEvent;
	}

	public Set<PlanUid> getExcludedForPlanUids() {
		return excludedForPlanUids;
	}

	public MetadataChecksum getMetadataChecksum() {
		return metadataChecksum;
	}
}
