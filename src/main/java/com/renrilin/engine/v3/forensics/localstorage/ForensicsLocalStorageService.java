/*
 * Holds one local store, the four forensics queues and the forensics data record built on it, and
 * passes each public call straight to the matching queue or record. As a Guava idle service,
 * startUp opens the store before initialising the queues, and shutDown waits for registered
 * dependent services before closing the store. Sequence ids drawn from the forensics data record
 * go to offline reports without an id, to device events without an id, and to every lost report.
 * Clearing and dumping fan out to every queue.
 */
package com.renrilin.engine.v3.forensics.localstorage;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.forensics.DataIngestServiceLostReport;
import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.engine.v3.forensics.DeviceEventRecord;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsLevelDbData;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsLevelDbDeviceEventQueue;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsLevelDbFileActivityQueue;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsLevelDbLocalStorage;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsLevelDbLostOfflineStorageQueue;
import com.renrilin.engine.v3.forensics.localstorage.leveldb.ForensicsLevelDbOfflineStorageQueue;
import com.renrilin.engine.v3.localstorage.ILocalStorage;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.FileLockException;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;
import com.renrilin.service.AuthScope;
import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class ForensicsLocalStorageService extends AbstractIdleService implements IForensicsLocalStorageService
{
    private static final Logger log = LoggerFactory.getLogger(ForensicsLocalStorageService.class, "V3E::");

    private final ILocalStorage localStorage;
    private final IForensicsFileActivityQueue forensicsFileActivityQueue;
    private final IForensicsLevelDbOfflineStorageQueue forensicsOfflineStorage;
    private final IForensicsLevelDbLostOfflineStorageQueue forensicsLostOfflineStorage;
    private final IForensicsDeviceEventQueue forensicsDeviceEventQueue;
    private final IForensicsData forensicsData;
    /**
     * Filled by addDependentService and read only in shutDown. The synchronized wrapper also holds
     * its lock during forEach, so an add made while shutDown is waiting blocks until the whole
     * loop ends.
     */
    private final List<Service> dependentServices = Collections.synchronizedList(new ArrayList<>());

    /**
     * Injection constructor: derives the LevelDB path and builds every queue on the same LevelDB
     * storage instance, so all of them share one database. The store's open() call comes later, in
     * startUp.
     */
    @Inject
    ForensicsLocalStorageService()
    {
        String persistentStorePath = ForensicsLevelDbLocalStorage.getLevelDbFilePath();
        ForensicsLevelDbLocalStorage levelDbLocalStorage = new ForensicsLevelDbLocalStorage(persistentStorePath);

        log.debug("Constructing {} with path {}", ForensicsLocalStorageService.class.getSimpleName(), persistentStorePath);

        this.localStorage = levelDbLocalStorage;
        // The data record is built over the storage's forensics data virtual table, and the file
        // activity queue below also receives it. Clearing that queue's data therefore goes through
        // the same record.
        this.forensicsData = new ForensicsLevelDbData(levelDbLocalStorage.getForensicsDataVirtualTable());
        this.forensicsFileActivityQueue = new ForensicsLevelDbFileActivityQueue(levelDbLocalStorage, this.forensicsData);
        this.forensicsOfflineStorage = new ForensicsLevelDbOfflineStorageQueue(levelDbLocalStorage);
        this.forensicsDeviceEventQueue = new ForensicsLevelDbDeviceEventQueue(levelDbLocalStorage);
        this.forensicsLostOfflineStorage = new ForensicsLevelDbLostOfflineStorageQueue(levelDbLocalStorage);
    }

    /**
     * Takes every collaborator ready-made; nothing is built here, and opening still waits for
     * startUp.
     */
    ForensicsLocalStorageService(ILocalStorage localStorage,
                                 IForensicsData forensicsData,
                                 IForensicsFileActivityQueue forensicsFileActivityQueue,
                                 IForensicsLevelDbOfflineStorageQueue offlineStorageQueue,
                                 IForensicsLevelDbLostOfflineStorageQueue lostOfflineStorageQueue,
                                 IForensicsDeviceEventQueue forensicsDeviceEventQueue)
    {
        this.localStorage = localStorage;
        this.forensicsData = forensicsData;
        this.forensicsFileActivityQueue = forensicsFileActivityQueue;
        this.forensicsOfflineStorage = offlineStorageQueue;
        this.forensicsLostOfflineStorage = lostOfflineStorageQueue;
        this.forensicsDeviceEventQueue = forensicsDeviceEventQueue;
    }

    @Override
    public void addDependentService(Service service)
    {
        dependentServices.add(service);
    }

    /**
     * The store is opened before any queue init, since in the injection constructor every queue is
     * built on it. An IOException from open or any init leaves the remaining inits unrun, and
     * Guava moves the service to FAILED.
     */
    @Override
    public void startUp() throws FileNotFoundException, FileLockException, IOException
    {
        log.debug("STARTING");
        Stopwatch sw = Stopwatch.createStarted();

        localStorage.open();
        forensicsFileActivityQueue.init();
        forensicsOfflineStorage.init();
        forensicsLostOfflineStorage.init();
        forensicsDeviceEventQueue.init();

        log.info("STARTED {} in {}", this.getClass().getSimpleName(), sw);
    }

    @Override
    public void shutDown()
    {
        log.debug("STOPPING");
        Stopwatch sw = Stopwatch.createStarted();

        // Each dependent gets up to 10 seconds to reach TERMINATED, one after another. Three stuck
        // dependents can therefore hold up closing for about 30 seconds. A timeout, or the
        // IllegalStateException Guava throws when a dependent ended FAILED, is only logged, and
        // the loop moves on.
        dependentServices.forEach(service -> {
            try {
                service.awaitTerminated(10, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                log.warn("Timed out waiting for dependent service to stop! {}", service, e);
            } catch (IllegalStateException e) {
                log.warn("Dependent service failed before stopping! {}", service, e);
            }
        });

        // Closing comes after the waits; with the order swapped, dependents still stopping could
        // reach a closed store.
        localStorage.close();

        log.info("STOPPED {} in {}", this.getClass().getSimpleName(), sw);
    }

    // FILE EVENT QUEUE METHODS

    @Override
    public boolean fileActivityQueueEnqueueForFuture(FileActivityEvent event, ForensicsEvent forensicsEvent)
    {
        return forensicsFileActivityQueue.enqueueFileEventForFuture(event, forensicsEvent);
    }

    @Override
    public boolean fileActivityQueueRemove(ForensicsFileActivityEvent event)
    {
        return forensicsFileActivityQueue.removeEvent(event);
    }

    @Override
    public LocalStorageResult<ForensicsFileActivityEvent> fileActivityQueuePeek()
    {
        return forensicsFileActivityQueue.getNextFileEvent();
    }

    @Override
    public void fileActivityFlipQueues()
    {
        forensicsFileActivityQueue.flipQueues();
    }

    @Override
    public boolean clearForensicsData()
    {
        // The four clears run as separate statements, so a failing clear never skips the ones
        // after it. The result is true only when all four report success; otherwise each flag is
        // logged.
        boolean dataClear = forensicsFileActivityQueue.clearForensicsData();
        boolean deviceEventsClear = forensicsDeviceEventQueue.clear();
        boolean offlineStorageClear = forensicsOfflineStorage.clear();
        boolean lostOfflineStorageClear = forensicsLostOfflineStorage.clear();

        if (dataClear && deviceEventsClear && offlineStorageClear && lostOfflineStorageClear) {
            log.debug("Cleared persisted forensics data");
            return true;
        } else {
            log.warn("Unable to clear persisted forensics data. Data {}, Device Events {}, Offline Reports {}, Lost Offline Reports {}", dataClear, deviceEventsClear, offlineStorageClear, lostOfflineStorageClear);
            return false;
        }
    }

    @Override
    public Optional<PlanUid> getForensicsPlanUid()
    {
        return forensicsData.getForensicsPlanUid();
    }


    @Override
    public boolean ensureInitialized()
    {
        return forensicsData.ensureExists();
    }

    @Override
    public Long getNextForensicsDataSeqId()
    {
        // An empty Optional becomes null here. The add methods below then write that null into
        // reports or events, or pass it as a lost report's id.
        return forensicsData.getAndPersistNextForensicsDataSeqId().orElse(null);
    }

    // OFFLINE STORAGE QUEUE METHODS

    @Override
    public boolean offlineStorageAdd(DataIngestServiceReport report)
    {
        // Only a report without an id gets a fresh sequence id, so a report that already carries
        // one keeps it across repeated adds.
        if (report.getReportId() == null) {
            report.setReportId(getNextForensicsDataSeqId());
        }
        return forensicsOfflineStorage.addReport(report);
    }

    @Override
    public LocalStorageResult<DataIngestServiceReport> offlineStorageQueuePeek()
    {
        return forensicsOfflineStorage.getNextReport();
    }

    @Override
    public boolean offlineStorageRemove(DataIngestServiceReport report)
    {
        return forensicsOfflineStorage.removeReport(report);
    }

    @Override
    public Optional<Long> getOfflineStorageBytesPersisted()
    {
        // The persisted byte count lives in the forensics data record, not in the offline queue,
        // so clearing the queue does not reset it.
        return forensicsData.getOfflineStorageBytesPersisted();
    }

    @Override
    public void setOfflineStorageBytesPersisted(long bytesPersisted)
    {
        forensicsData.setOfflineStorageBytesPersisted(bytesPersisted);
    }

    // LOST OFFLINE STORAGE QUEUE METHODS

    @Override
    public boolean lostOfflineStorageAdd(LostDeviceEventReport report)
    {
        // Every call draws a new sequence id and passes it next to the report. That id is also the
        // key that offlineLostStorageRemove takes, so two adds of the same report produce two
        // entries.
        Long id = getNextForensicsDataSeqId();
        return forensicsLostOfflineStorage.addReport(id, report);
    }

    @Override
    public LocalStorageResult<DataIngestServiceLostReport> offlineLostStorageQueuePeek()
    {
        return forensicsLostOfflineStorage.getNextReport();
    }

    @Override
    public boolean offlineLostStorageRemove(Long id)
    {
        return forensicsLostOfflineStorage.removeReport(id);
    }

    // DEVICE EVENT QUEUE METHODS

    @Override
    public boolean deviceEventAdd(DeviceEventRecord deviceEvent)
    {
        // As with offline reports, an event without an id is given the next sequence id; one that
        // already has an id keeps it.
        if (deviceEvent.getEventId() == null) {
            deviceEvent.setEventId(getNextForensicsDataSeqId());
        }
        return forensicsDeviceEventQueue.addEvent(deviceEvent);
    }

    @Override
    public LocalStorageResult<DeviceEventRecord> deviceEventQueuePeek()
    {
        return forensicsDeviceEventQueue.getNextEvent();
    }

    @Override
    public boolean deviceEventRemove(DeviceEventRecord deviceEvent)
    {
        return forensicsDeviceEventQueue.removeEvent(deviceEvent);
    }

    @Override
    public void dump(File targetDir, Archive42File.DumpLevel dumpLevel) throws IOException
    {
        // The store is dumped first, then each queue into the same directory; only the file
        // activity queue receives the dump level. An IOException from any step stops the steps
        // after it.
        localStorage.dump(targetDir, dumpLevel);

        forensicsFileActivityQueue.dump(targetDir, dumpLevel);
        forensicsOfflineStorage.dump(targetDir);
        forensicsLostOfflineStorage.dump(targetDir);
        forensicsDeviceEventQueue.dump(targetDir);
    }
}
