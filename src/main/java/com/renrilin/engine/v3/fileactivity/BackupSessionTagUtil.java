/*
 * Decides whether a file's local record is tagged for backup sessions by looking up each session's
 * DataSyncUid in local storage and passing it, with the session id, to LocalFile's tag checks. One
 * method checks the exclude tag for a single session. Another checks that every destination of a
 * plan is tagged and has no in-flight work item. The third does the same exclude-tag and in-flight
 * check across every destination of several plans. A lookup error, a missing DataSyncUid, an
 * untagged session or an in-flight item makes the answer false, and an empty destination or plan
 * set leaves nothing to fail, so it yields true.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.InFlightWorkItem;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Set;

public class BackupSessionTagUtil
{

	private static final Logger log = LoggerFactory.getLogger(BackupSessionTagUtil.class, "V3E::");

	/**
	 * Returns the file's exclude tag for one session. If the DataSyncUid cannot be read or is
	 * absent, it logs a warning and answers false, meaning "not tagged".
	 */
	public static boolean isExcludeTagged(
		ILocalStorageService localStorageService,
		LocalFile localFile,
		String path,
		BackupSessionId backupSessionId)
	{
		final LocalStorageResult<DataSyncUid> dataSyncUid =
			localStorageService.backupSessionDataGetDataSyncUid(backupSessionId);

		if (dataSyncUid.isError())
		{
			// something went boom
			log.warn("Unable to get DataSyncUid for backupSessionId={}, errorCode={}",
				backupSessionId, dataSyncUid.getErrorCode());
			return false;
		}
		if (! dataSyncUid.isPresent())
		{
			log.warn("DataSyncUid is missing for backupSessionId={}", backupSessionId);
			return false;
		}

		final boolean isTagged = localFile.isTaggedExcluded(backupSessionId, dataSyncUid.get());
		return isTagged;
	}

	/**
	 * True only if, for every destination of the plan, the session has a readable DataSyncUid, the
	 * file is tagged for it and no in-flight work item exists for the file.
	 */
	public static boolean isTaggedAndProcessed(
		ILocalStorageService localStorageService,
		IPlanNetworkService planNetworkService,
		LocalFile localFile,
		String path,
		PlanUid planUid)
	{
		final Set<DestinationGuid> destinationsForPlan = planNetworkService.getDestinationsForPlan(planUid);

		// The file id depends only on plan and path, so it is built once and reused for every
		// destination.
		final FileId fid = FileId.getFileId(planUid, path);

		for (DestinationGuid destId : destinationsForPlan)
		{
			final BackupSessionId bsId = new BackupSessionId(planUid, destId);
			final LocalStorageResult<DataSyncUid> dsUid =
				localStorageService.backupSessionDataGetDataSyncUid(bsId);
			// A lookup error, a missing uid or a missing tag all take the else branch and return
			// false without logging, unlike the other two methods.
			if (! dsUid.isError() && dsUid.isPresent() && localFile.isTagged(bsId, dsUid.get()))
			{
				// check in flight work items
				final LocalStorageResult<InFlightWorkItem> ifwItem =
					localStorageService.inFlightWorkGet(bsId, fid);

				if (ifwItem.isError())
				{
					return false;
				}
				else if (ifwItem.get() != null) // NULL actually represents desired result -- i.e. no item results in no error!
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}

		// all destinations were tagged and processed
		return true;
	}

	/**
	 * Example: for plans {A, B} where A has destinations d1 and d2, the result is true only if
	 * (A,d1), (A,d2) and every session of B are exclude tagged with no in-flight item. The first
	 * failing session returns at once and skips the remaining sessions and plans.
	 */
	public static boolean isExcludeTaggedAndProcessed(
		ILocalStorageService localStorageService,
		IPlanNetworkService planNetworkService,
		LocalFile localFile,
		String path,
		Set<PlanUid> planUids)
	{
		for(PlanUid planUid : planUids) {
			// The file id is rebuilt for each plan because it is keyed by plan uid.
			final FileId fileId = FileId.getFileId(planUid, path);
			final Set<DestinationGuid> destinationsForPlan = planNetworkService.getDestinationsForPlan(planUid);

			for (DestinationGuid destGuid : destinationsForPlan)
			{
				final BackupSessionId bsid = new BackupSessionId(planUid, destGuid);
				final LocalStorageResult<DataSyncUid> dataSyncUid =
					localStorageService.backupSessionDataGetDataSyncUid(bsid);

				if (dataSyncUid.isError())
				{
					// something went boom
					log.warn("Unable to get DataSyncUid for backupSessionId={}, errorCode={}",
						bsid, dataSyncUid.getErrorCode());
					return false;
				}
				if (! dataSyncUid.isPresent())
				{
					log.warn("DataSyncUid is missing for backupSessionId={}", bsid);
					return false;
				}

				if (! localFile.isTaggedExcluded(bsid, dataSyncUid.get()))
				{
					log.trace("Path not tagged as excluded for backupSessionId={}, path={}", bsid, path);
					return false;
				}

				final LocalStorageResult<InFlightWorkItem> inFlightWorkItem =
					localStorageService.inFlightWorkGet(bsid, fileId);
				if (inFlightWorkItem.isError())
				{
					log.warn("Unable to get in flight work item for backupSessionId={}. errorCode={}, path={}",
						bsid, inFlightWorkItem.getErrorCode(), path);
					return false;
				}
				// A non-null item means prune work for the file is still pending for this session.
				if (inFlightWorkItem.get() != null)
				{
					log.trace("Excluded file prune request is still in flight for backupSessionId={}, path={}",
						bsid, path);
					return false;
				}
			}
		}
		return true;
	}
}
