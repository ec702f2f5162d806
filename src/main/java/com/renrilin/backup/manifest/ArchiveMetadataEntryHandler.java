/*
 * Callback contract for passing a file manifest report to a consumer, which picks the kind of
 * report and can stop it early from any entry.
 */
package com.renrilin.backup.manifest;

/**
 * Receives the entries of an archive's file manifest report (FileManifest.generateReportEntries), between
 * startResponse and finishResponse.
 */
public interface ArchiveMetadataEntryHandler {

	/** The kind of report wanted; null for the default (one entry per file). */
	ReportParams getReportParams();

	void startResponse();

	/** @return false to stop the report */
	boolean handleManifestEntry(FMFReportEntry entry);

	void finishResponse();
}
