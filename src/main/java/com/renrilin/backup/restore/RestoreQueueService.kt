/*
 * Passes each restore job straight to the injected IRestoreRecordService and returns its result
 * unchanged.
 */
package com.renrilin.backup.restore

import javax.inject.Inject

open class RestoreQueueService @Inject constructor(
    private val restoreRecords: IRestoreRecordService,
) {
    fun createRestoreRecordIfAbsent(job: RestoreJob) =
        restoreRecords.createRestoreRecordIfAbsent(job)
}
