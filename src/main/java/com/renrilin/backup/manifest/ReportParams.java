/*
 * An immutable carrier for one flag, fixed when the object is constructed; toString prints it for
 * logs.
 */
package com.renrilin.backup.manifest;

/**
 * What a report of an archive's file manifest holds: one line per file, or one per version of each file.
 */
public class ReportParams {

	private final boolean includeAllVersions;

	public ReportParams(boolean includeAllVersions) {
		this.includeAllVersions = includeAllVersions;
	}

	public boolean isIncludeAllVersions() {
		return includeAllVersions;
	}

	@Override
	public String toString() {
		return "ReportParams[includeAllVersions=" + includeAllVersions + "]";
	}
}
