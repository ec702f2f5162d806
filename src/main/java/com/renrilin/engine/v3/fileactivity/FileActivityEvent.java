/*
 * Holds one observed file or directory activity. Path, type, timestamp, length and the
 * untracked-parent flag are kept by the parent class, and this class adds a deleted flag, the set
 * of plan uids the file is excluded for, and a metadata checksum. An event is built either from
 * plain values or by copying the state of a LocalFile, and a LocalFile's checksum object is reused
 * rather than rebuilt. equals and hashCode cover every field except the checksum, so two events
 * that differ only in checksum state compare equal and hash alike.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileActivityEvent extends AbstractFileActivityEvent {
	private final boolean isDeletedEvent;
	private final Set<PlanUid> excludedForPlanUids;
	/**
	 * Not final. It stays null unless it is taken from a LocalFile or created on the first call to
	 * updateAndGetMetadataChecksum.
	 */
	private MetadataChecksum metadataChecksum;

	public FileActivityEvent(String path, FileType fileType, long lastMod, long len) {
		// Defaults to an event that is not under an untracked parent, is not a deletion, and is
		// excluded for no plan.
		this(path, fileType, lastMod, len, false, false, Collections.<PlanUid> emptySet());
	}

	public FileActivityEvent(String path, FileType fileType, long lastMod, long len, boolean isUntrackedParentPath,
			boolean isDeletedEvent, Set<PlanUid> excludedForPlanUids) {
		super(path, fileType, lastMod, len, isUntrackedParentPath);
		this.isDeletedEvent = isDeletedEvent;
		// Copies the caller's set, so later changes to that set do not alter this event. A null
		// set throws NullPointerException from the HashSet constructor.
		this.excludedForPlanUids = new HashSet<PlanUid>(excludedForPlanUids);
	}

	public FileActivityEvent(final String path, final LocalFile localFile) {
		super(path, localFile.getFileType(), localFile.getLastModified(), localFile.getLength(), localFile.isUntrackedParentPath());
		this.isDeletedEvent = localFile.isDeletedEvent();
		this.excludedForPlanUids = new HashSet<PlanUid>(localFile.getExcludedForPlanUids());
		// Assigns the LocalFile's checksum reference directly, so it may be null and is the same
		// object that LocalFile holds.
		this.metadataChecksum = localFile.getMetadataChecksum();
	}

	/**
	 * Creates a checksum seeded with ByteString.EMPTY on first use, then hands it a File for
	 * filePath and returns the bytes its updateAndGetSourceBytes yields. Later calls reuse the
	 * same checksum object, and any IOException is passed on to the caller.
	 */
	public ByteString updateAndGetMetadataChecksum() throws IOException {
		if (this.metadataChecksum == null) {
			this.metadataChecksum = new MetadataChecksum(ByteString.EMPTY);
		}
		return this.metadataChecksum.updateAndGetSourceBytes(new File(this.filePath));
	}

	public boolean isDeletedEvent() {
		return this.isDeletedEvent;
	}

	public Set<PlanUid> getExcludedForPlanUids() {
		// A read-only view over the internal copy, so callers can read the exclusions but cannot
		// change them.
		return Collections.unmodifiableSet(this.excludedForPlanUids);
	}

	public PathV3 getPath() {
		// Builds a new PathV3 on every call, with the directory flag taken from the file type.
		return new PathV3(getFilePath(), null, getFileType().isDirectory(), true);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("FileActivityEvent [filePath=");
		builder.append(this.filePath);
		builder.append(", fileType=");
		builder.append(this.fileType);
		builder.append(", length=");
		builder.append(this.length);
		builder.append(", lastMod=");
		builder.append(this.lastMod);
		builder.append(", isUntrackedParentPath=");
		builder.append(this.isUntrackedParentPath);
		builder.append(", isDeletedEvent=");
		builder.append(this.isDeletedEvent);
		builder.append(", excludedForPlanUids=");
		builder.append(this.excludedForPlanUids);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.filePath == null) ? 0 : this.filePath.hashCode());
		result = prime * result + ((this.fileType == null) ? 0 : this.fileType.hashCode());
		result = prime * result + (int) (this.lastMod ^ (this.lastMod >>> 32));
		result = prime * result + (int) (this.length ^ (this.length >>> 32));
		// A true flag adds 0 and a false flag adds 1. The mapping only has to stay consistent with
		// equals, which compares the same flags.
		result = prime * result + ((this.isUntrackedParentPath) ? 0 : 1);
		result = prime * result + ((this.isDeletedEvent) ? 0 : 1);
		// A Set's hash is the sum of its elements' hashes, so the iteration order of the exclusion
		// set does not affect the result.
		result = prime * result + this.excludedForPlanUids.hashCode();
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// FileActivityEvent even when every field matches.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final FileActivityEvent other = (FileActivityEvent) obj;
		if (this.filePath == null) {
			if (other.filePath != null) {
				return false;
			}
		} else if (!this.filePath.equals(other.filePath)) {
			return false;
		}
		// fileType is compared by identity with != rather than with equals.
		if (this.fileType != other.fileType) {
			return false;
		}
		if (this.lastMod != other.lastMod) {
			return false;
		}
		if (this.length != other.length) {
			return false;
		}
		if (this.isUntrackedParentPath != other.isUntrackedParentPath) {
			return false;
		}
		if (this.isDeletedEvent != other.isDeletedEvent) {
			return false;
		}
		if (!this.excludedForPlanUids.equals(other.excludedForPlanUids)) {
			return false;
		}
		return true;
	}
}
