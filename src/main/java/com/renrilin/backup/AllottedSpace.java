/*
 * Backup space constants: allotment sentinels, a fullness ratio and 1 GB minimums.
 */
package com.renrilin.backup;

public interface AllottedSpace {
   long UNLIMITED = -1L;
   long UNDEFINED = 0L;
   double FULL_PERCENTAGE = 0.98;
   long MIN_ALLOTTED = 1073741824L; // 1 GB
   long MIN_FREE = 1073741824L; // 1 GB
}
