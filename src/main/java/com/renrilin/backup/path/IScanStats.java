package com.renrilin.backup.path;

/**
 * The scan statistics of a backup set that the scheduling reads, whichever engine scanned it.
 */
public interface IScanStats {

    /**
     * @return when the last scan completed (0: never)
     */
    long getLastCompletedScanDate();
}
