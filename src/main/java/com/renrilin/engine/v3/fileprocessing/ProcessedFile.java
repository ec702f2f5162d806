/*
 * Describes a file as its extraction saw it, built with Builder and held by FileData. The set of
 * excluding plans is copied when the object is built. The builder's default for that set is an
 * empty set.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A file as its extraction found it: type, length, last modified time, checksums (MD5 and SHA-256 of its content),
 * creation and change times and owner where the system gives them, and the plans that exclude it.
 */
public class ProcessedFile {

	private final FileType fileType;
	private final long length;
	private final long lastMod;
	private final MD5Value md5;
	private final SHA256Value sha256;
	private final long createTime;
	private final long changeTime;
	private final String owner;
	/**
	 * Cannot be modified, and is not affected by later changes to the set given to the builder.
	 */
	private final Set<PlanUid> excludedForPlanUids;

	private ProcessedFile(Builder b) {
		this.fileType = b.fileType;
		this.length = b.length;
		this.lastMod = b.lastMod;
		this.md5 = b.md5;
		this.sha256 = b.sha256;
		this.createTime = b.createTime;
		this.changeTime = b.changeTime;
		this.owner = b.owner;
		// Copying into a new HashSet detaches this set from the builder's. If the builder was
		// given null, this line throws a NullPointerException.
		this.excludedForPlanUids = Collections.unmodifiableSet(new HashSet<>(b.excludedForPlanUids));
	}

	public FileType getFileType() {
		return fileType;
	}

	public long getLength() {
		return length;
	}

	public long getLastMod() {
		return lastMod;
	}

	public MD5Value getMd5() {
		return md5;
	}

	public SHA256Value getSha256() {
		return sha256;
	}

	public Set<PlanUid> getExcludedForPlanUids() {
		return excludedForPlanUids;
	}

	@Override
	public String toString() {
		// Leaves out sha256 and the excluding plans.
		return "ProcessedFile[" + fileType + ", length=" + length + ", lastMod=" + lastMod + ", md5=" + md5
				+ ", createTime=" + createTime + ", changeTime=" + changeTime + ", owner=" + owner + "]";
	}

	public static class Builder {
		private FileType fileType;
		private long length;
		private long lastMod;
		private MD5Value md5;
		private SHA256Value sha256;
		private long createTime;
		private long changeTime;
		private String owner;
		/**
		 * The default means a file built without exclusions gets an empty set rather than null.
		 */
		private Set<PlanUid> excludedForPlanUids = Collections.emptySet();

		public Builder fileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder length(long length) {
			this.length = length;
			return this;
		}

		public Builder lastMod(long lastMod) {
			this.lastMod = lastMod;
			return this;
		}

		public Builder md5(MD5Value md5) {
			this.md5 = md5;
			return this;
		}

		public Builder sha256(SHA256Value sha256) {
			this.sha256 = sha256;
			return this;
		}

		public Builder createTime(long createTime) {
			this.createTime = createTime;
			return this;
		}

		public Builder changeTime(long changeTime) {
			this.changeTime = changeTime;
			return this;
		}

		public Builder owner(String owner) {
			this.owner = owner;
			return this;
		}

		public Builder excludedForPlanUids(Set<PlanUid> excludedForPlanUids) {
			this.excludedForPlanUids = excludedForPlanUids;
			return this;
		}

		public ProcessedFile build() {
			return new ProcessedFile(this);
		}
	}
}
