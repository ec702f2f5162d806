/*
 * Declares one operation that takes a RestoreJob and may throw CommandException.
 */
package com.renrilin.backup.restore

import com.renrilin.core.CommandException

interface IRestoreRecordService {
    @Throws(CommandException::class)
    fun createRestoreRecordIfAbsent(job: RestoreJob)
}
