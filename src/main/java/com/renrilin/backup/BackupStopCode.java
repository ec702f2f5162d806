/*
 * Reasons a backup stops; only NONE counts as complete, so NORMAL still reports incomplete.
 */
package com.renrilin.backup;

public enum BackupStopCode {
   NONE,
   NORMAL,
   USING_ANOTHER,
   NOT_USING,
   PAUSED,
   VALIDATION_NEEDED,
   VALIDATING,
   RESTORING,
   DISABLED,
   DISCONNECT,
   STALLED,
   CLEAR_FILE_TODOS,
   TARGET_NOT_READY,
   TARGET_OUT_OF_SPACE,
   CLOSED,
   BUSY,
   BATTERY;

   public boolean isComplete() {
      return this.equals(NONE);
   }
}
