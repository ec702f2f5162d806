/*
 * Contract for the authorized service that fronts all forensics persistence. File activity events,
 * offline reports, lost reports and device events each get add, peek and remove calls. Alongside
 * these come the plan id, sequence ids, the persisted offline byte count, clearing and dumping.
 * The shown implementation routes each call to one backing queue or data record.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.forensics.DataIngestServiceLostReport;
import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.engine.v3.forensics.DeviceEventRecord;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.keys.PlanUid;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.Service;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

public interface IForensicsLocalStorageService extends IAuthorizedService
{
    /**
     * In the shown implementation, each registered service is awaited during shutdown, for up to
     * 10 seconds apiece, before the storage closes.
     */
    void addDependentService(Service service);

    // FILE EVENT QUEUE METHODS

    boolean fileActivityQueueEnqueueForFuture(FileActivityEvent event, ForensicsEvent forensicsEvent);

    boolean fileActivityQueueRemove(ForensicsFileActivityEvent event);

    LocalStorageResult<ForensicsFileActivityEvent> fileActivityQueuePeek();

    // CONFIG/DATA METHODS

    Optional<PlanUid> getForensicsPlanUid();

    boolean ensureInitialized();

    /**
     * Can return null; the shown implementation maps an empty result from the data record to null.
     */
    Long getNextForensicsDataSeqId();

    boolean clearForensicsData();

    /**
     * Passed straight through to the file activity queue's flipQueues.
     */
    void fileActivityFlipQueues();

    Optional<Long> getOfflineStorageBytesPersisted();

    void setOfflineStorageBytesPersisted(long bytesPersisted);

    // OFFLINE STORAGE QUEUE METHODS

    boolean offlineStorageAdd(DataIngestServiceReport report);

    LocalStorageResult<DataIngestServiceReport> offlineStorageQueuePeek();

    boolean offlineStorageRemove(DataIngestServiceReport report);

    // LOST OFFLINE STORAGE QUEUE METHODS

    boolean lostOfflineStorageAdd(LostDeviceEventReport report);

    /**
     * Lost reports are read back as DataIngestServiceLostReport even though they are added as
     * LostDeviceEventReport; removal goes by the Long id assigned when the report was added.
     */
    LocalStorageResult<DataIngestServiceLostReport> offlineLostStorageQueuePeek();

    boolean offlineLostStorageRemove(Long id);

    // DEVICE EVENT QUEUE METHODS

    boolean deviceEventAdd(DeviceEventRecord deviceEvent);

    LocalStorageResult<DeviceEventRecord> deviceEventQueuePeek();

    boolean deviceEventRemove(DeviceEventRecord deviceEvent);

    void dump(File targetDir, Archive42File.DumpLevel dumpLevel) throws IOException;
}
