/*
 * Reads and updates per-plan records (scan stats and a user-excludes hash) held in the plan data
 * virtual table. Every method is synchronized on this object, so the read-modify-write done by the
 * put methods cannot interleave with another call on the same instance. The get methods return an
 * empty result for an unknown plan and an error code on I/O failure. The put methods never create
 * a record: they return false until ensureExists has stored one. IOExceptions are logged and never
 * rethrown.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.engine.v3.localstorage.IPlanData;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.ScanStats;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;

import java.io.IOException;

public class LevelDbPlanData implements IPlanData
{
    private static final Logger log = LoggerFactory.getLogger(LevelDbPlanData.class);
    public static long DEFAULT_LAST_SCAN = 0;

    private final PlanDataVirtualTable db;

    public LevelDbPlanData(PlanDataVirtualTable db)
    {
        this.db = db;
    }

    @Override
    public synchronized LocalStorageResult<ScanStats> getScanStats(PlanUid planUid)
    {
        try
        {
            V3LocalStorage.PlanDataRecord record = db.getRecord(planUid);
            if (record == null)
            {
                // A missing record is reported as empty rather than as an error, so callers can
                // tell "unknown plan" apart from "I/O failed".
                return LocalStorageResult.empty();
            }

            ScanStats stats = LocalStorageAdapter.toScanStats(record.getScanStats());
            return LocalStorageResult.of(stats);
        }
        catch (IOException e)
        {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.PLAN_DATA_IO_ERROR);
        }
    }

    @Override
    public synchronized boolean putScanStats(PlanUid planUid, ScanStats stats)
    {
        try
        {
            // The record is read first because only one field is replaced and the rest of the
            // stored record must be kept.
            V3LocalStorage.PlanDataRecord record = db.getRecord(planUid);
            if (record == null)
            {
                // Unknown plans are rejected rather than created; ensureExists is the only method
                // here that adds a record.
                log.warn("Unable to save scan stats for unknown plan {}", planUid);
                return false;
            }
            V3LocalStorage.ScanStatsRecord scanStats = LocalStorageAdapter.toScanStatsRecord(stats);
            V3LocalStorage.PlanDataRecord updatedRecord =
                V3LocalStorage.PlanDataRecord.newBuilder(record).setScanStats(scanStats).build();
            db.putRecord(planUid, updatedRecord);
            return true;
        }
        catch (IOException e)
        {
            log.warn(e);
            return false;
        }
    }

    @Override
    public synchronized LocalStorageResult<SHA256Value> getUserExcludesHash(PlanUid planUid)
    {
        try
        {
            V3LocalStorage.PlanDataRecord record = db.getRecord(planUid);
            if (record == null)
            {
                return LocalStorageResult.empty();
            }

            SHA256Value hash = LocalStorageAdapter.toSHA256Value(record.getUserExcludesHash());
            return LocalStorageResult.of(hash);
        }
        catch (IOException e)
        {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.PLAN_DATA_IO_ERROR);
        }
    }

    @Override
    public synchronized boolean putUserExcludesHash(PlanUid planUid, SHA256Value userExcludesHash)
    {
        try
        {
            V3LocalStorage.PlanDataRecord record = db.getRecord(planUid);
            if (record == null)
            {
                log.warn("Unable to save user excludes hash for unknown plan {}", planUid);
                return false;
            }
            V3LocalStorage.HashValue hash = LocalStorageAdapter.toProtoHashValue(userExcludesHash);
            V3LocalStorage.PlanDataRecord updatedRecord =
                V3LocalStorage.PlanDataRecord.newBuilder(record).setUserExcludesHash(hash).build();
            db.putRecord(planUid, updatedRecord);
            return true;
        }
        catch (IOException e)
        {
            log.warn(e);
            return false;
        }
    }

    @Override
    public synchronized boolean ensureExists(PlanUid planUid)
    {
        try
        {
            // The method is idempotent: an existing record is left untouched, and true is returned
            // whether or not a record had to be written.
            V3LocalStorage.PlanDataRecord record = db.getRecord(planUid);
            if (record == null)
            {
                // A new record starts with a default ScanStats and the null SHA-256 value from
                // SHA256Value.createNull().
                record = LocalStorageAdapter.toPlanDataRecord(new ScanStats(), SHA256Value.createNull());
                db.putRecord(planUid, record);
            }
            return true;
        }
        catch (IOException e)
        {
            log.warn(e);
            return false;
        }
    }

    @Override
    public synchronized void remove(PlanUid planUid)
    {
        try
        {
            // A failed removal is only logged, so the caller cannot tell whether the record is
            // gone.
            db.removeRecord(planUid);
        }
        catch (IOException e)
        {
            log.warn(e);
        }
    }
}
