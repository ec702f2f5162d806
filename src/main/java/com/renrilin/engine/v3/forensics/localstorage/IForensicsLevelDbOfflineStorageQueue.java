/*
 * Contract for the persisted queue of data ingest service reports: reports are added, read one at
 * a time through getNextReport, removed by report, cleared, or dumped to a directory.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;

import java.io.File;
import java.io.IOException;

public interface IForensicsLevelDbOfflineStorageQueue {

    void init() throws IOException;

    boolean addReport(DataIngestServiceReport report);

    boolean removeReport(DataIngestServiceReport report);

    LocalStorageResult<DataIngestServiceReport> getNextReport();

    void dump(File targetDir) throws IOException;

    boolean clear();

}
