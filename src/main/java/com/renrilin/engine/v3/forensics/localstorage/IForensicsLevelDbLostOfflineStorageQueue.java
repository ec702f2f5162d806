/*
 * Contract for persisted lost device event reports: addReport stores each report under a
 * caller-supplied Long id and removeReport takes that same id, while reads return
 * DataIngestServiceLostReport.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import com.renrilin.engine.v3.forensics.DataIngestServiceLostReport;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;

import java.io.File;
import java.io.IOException;

public interface IForensicsLevelDbLostOfflineStorageQueue
{
    void init() throws IOException;

    boolean addReport(Long id, LostDeviceEventReport report);

    LocalStorageResult<DataIngestServiceLostReport> getNextReport();

    boolean removeReport(Long id);

    boolean clear();

    void dump(File targetDir) throws IOException;
}
