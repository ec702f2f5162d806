/*
 * Declares per-plan local records keyed by plan uid; reads separate a value never stored (empty)
 * from a read failure (error).
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.crypto.SHA256Value;
import com.renrilin.keys.PlanUid;

/**
 * What the local storage keeps for each plan: its scan stats and the hash of the user's excludes it was last
 * scanned with. The put methods update a plan's record only once {@link #ensureExists} has made it.
 */
public interface IPlanData {

	LocalStorageResult<ScanStats> getScanStats(PlanUid planUid);

	boolean putScanStats(PlanUid planUid, ScanStats stats);

	LocalStorageResult<SHA256Value> getUserExcludesHash(PlanUid planUid);

	boolean putUserExcludesHash(PlanUid planUid, SHA256Value userExcludesHash);

	boolean ensureExists(PlanUid planUid);

	void remove(PlanUid planUid);
}
