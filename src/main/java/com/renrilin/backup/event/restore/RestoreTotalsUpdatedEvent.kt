/*
 * Packages a RestoreJob with the backup entity it came from as an ABackupEntityEvent announcing
 * updated restore totals.
 */
package com.renrilin.backup.event.restore

import com.renrilin.backup.IBackupEntity
import com.renrilin.backup.event.ABackupEntityEvent
import com.renrilin.backup.restore.RestoreJob

class RestoreTotalsUpdatedEvent(source: IBackupEntity, val restoreJob: RestoreJob) :
    ABackupEntityEvent(source) {
    companion object {
        private const val serialVersionUID = 1L
    }
}
