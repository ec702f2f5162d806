/*
 * Holds an immutable snapshot of one path's record in the local file view; the only way to derive
 * a changed record is the Builder, which can change nothing but the session tags. The isTagged
 * checks build a BackupSessionTag and rely on its equality, so a tag counts only under the exact
 * session and data sync uid asked about.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.MetadataChecksum;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What the engine's local file view holds about one file: its type, last modified time and length as last seen,
 * whether it was deleted, whether its parent path is untracked, the plans that exclude it and its metadata checksum;
 * and the backup sessions that have taken its activity (session tags) or its exclusion (excluded tags).
 */
public class LocalFile {

	private final FileType fileType;
	private final long lastModified;
	private final long length;
	private final boolean untrackedParentPath;
	private final boolean deletedEvent;
	private final Set<PlanUid> excludedForPlanUids;
	private final MetadataChecksum metadataChecksum;
	private final Set<BackupSessionTag> sessionTags;
	private final Set<BackupSessionTag> excludedTags;

	public LocalFile(FileType fileType, long lastModified, long length, boolean untrackedParentPath, boolean deletedEvent,
			Set<PlanUid> excludedForPlanUids, MetadataChecksum metadataChecksum) {
		// Without tags given, a file starts with no session tags and no exclusion tags.
		this(fileType, lastModified, length, untrackedParentPath, deletedEvent, excludedForPlanUids, metadataChecksum,
				Collections.emptySet(), Collections.emptySet());
	}

	public LocalFile(FileType fileType, long lastModified, long length, boolean untrackedParentPath, boolean deletedEvent,
			Set<PlanUid> excludedForPlanUids, MetadataChecksum metadataChecksum, Set<BackupSessionTag> sessionTags,
			Set<BackupSessionTag> excludedTags) {
		this.fileType = fileType;
		this.lastModified = lastModified;
		this.length = length;
		this.untrackedParentPath = untrackedParentPath;
		this.deletedEvent = deletedEvent;
		// The sets are copied into new read-only sets, so later changes to the caller's sets do
		// not reach this record and the getters cannot be used to change it.
		this.excludedForPlanUids = Collections.unmodifiableSet(new HashSet<>(excludedForPlanUids));
		this.metadataChecksum = metadataChecksum;
		this.sessionTags = Collections.unmodifiableSet(new HashSet<>(sessionTags));
		this.excludedTags = Collections.unmodifiableSet(new HashSet<>(excludedTags));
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

	public Set<BackupSessionTag> getSessionTags() {
		return sessionTags;
	}

	public Set<BackupSessionTag> getExcludedTags() {
		return excludedTags;
	}

	/**
	 * Whether the session, under this data sync uid, has taken the file's activity.
	 */
	public boolean isTagged(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		// A file tagged for session S under data sync uid 7 is not tagged when asked with uid 8,
		// so a new sync handles it again.
		return sessionTags.contains(new BackupSessionTag(backupSessionId, dataSyncUid));
	}

	/**
	 * Whether the session, under this data sync uid, has taken the file's exclusion.
	 */
	public boolean isTaggedExcluded(BackupSessionId backupSessionId, DataSyncUid dataSyncUid) {
		return excludedTags.contains(new BackupSessionTag(backupSessionId, dataSyncUid));
	}

	public Builder toBuilder() {
		return new Builder(this);
	}

	public static class Builder {
		private final LocalFile from;
		private final Set<BackupSessionTag> sessionTags;

		private Builder(LocalFile from) {
			this.from = from;
			// The builder works on its own copy of the session tags, leaving the source record
			// untouched.
			this.sessionTags = new HashSet<>(from.sessionTags);
		}

		/**
		 * Clearing and then adding gives a record tagged for exactly the new sessions.
		 */
		public Builder clearSessionTags() {
			sessionTags.clear();
			return this;
		}

		public Builder addSessionTag(BackupSessionTag tag) {
			sessionTags.add(tag);
			return this;
		}

		public LocalFile build() {
			// Every field but the session tags, the exclusion tags included, comes unchanged from
			// the source record.
			return new LocalFile(from.fileType, from.lastModified, from.length, from.untrackedParentPath, from.deletedEvent,
					from.excludedForPlanUids, from.metadataChecksum, sessionTags, from.excludedTags);
		}
	}
}
