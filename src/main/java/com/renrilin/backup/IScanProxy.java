/*
 * Takes scan statistics per BackupSetId in one of two forms, ScanStats or ScanStatsV3, through
 * separate setters. getActiveScanStats hands back the common IScanStats type.
 * missedScheduledDailyScan answers for the backup sets as a whole.
 */
package com.renrilin.backup;

import com.renrilin.backup.path.IScanStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.path.ScanStatsV3;
import com.renrilin.keys.BackupSetId;

/**
 * Where the backup sets leave their scan statistics (V1 and v3 form) and read back the ones in force (the backup
 * manager implements it).
 */
public interface IScanProxy {

    void setV1ScanStats(BackupSetId backupSetId, ScanStats scanStats);

    void setV3ScanStats(BackupSetId backupSetId, ScanStatsV3 scanStats);

    IScanStats getActiveScanStats(BackupSetId backupSetId);

    /**
     * @return whether a backup set missed its scheduled daily scan
     */
    boolean missedScheduledDailyScan();
}
